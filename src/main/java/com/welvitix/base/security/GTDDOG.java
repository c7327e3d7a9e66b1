/*
 * Declares native read and write calls into a library loaded once at class initialization, with
 * public fields that callers set before each call.
 */
package com.welvitix.base.security;

public class GTDDOG {
    static
    {
        try
        {
            // A load failure is only printed, so the class still loads and the native methods
            // throw UnsatisfiedLinkError when called.
            System.loadLibrary("HBOS2");
        }
        catch (UnsatisfiedLinkError e)
        {
            System.err.println("Can't find library " + "HBOS2.dll");
        }
    }

    public byte[] DogData;

    public int DogAddr;

    public int DogBytes;

    public native int WriteDog();

    public native int ReadDog();

}
