/*
 * Wraps the native read and write calls inherited from GTDDOG, turning any nonzero return code
 * into a DOGException. The caller must set DogData, DogAddr and DogBytes first; a successful read
 * returns the same DogData array.
 */
package com.welvitix.base.security;

public class DOGRGDL
    extends GTDDOG {
    public void CallWriteDog() throws DOGException {
        int retCode;
        if ( (retCode = WriteDog()) != 0) {
            throw new DOGException(retCode);
        }

    }

    public byte[] CallReadDog() throws DOGException {
        int retCode = ReadDog();
        if (retCode != 0) {
            throw new DOGException(retCode);
        }
        else {
            // The field's array itself is returned, so the caller and this object share it.
            return DogData;
        }
    }

    /**
     * Uses the base class directly and prints the raw return code instead of throwing on failure.
     */
    public static void main(String args[]) throws Exception {
        GTDDOG sample = new GTDDOG();
        sample.DogData = new byte[100];
        sample.DogAddr = 0;
        sample.DogBytes = 100;
        System.out.println("ReadCode:" + sample.ReadDog());
        for (int i = 0; i < sample.DogData.length; i++) {
            System.out.println(i + ":" + sample.DogData[i]);
        }

    }
}
