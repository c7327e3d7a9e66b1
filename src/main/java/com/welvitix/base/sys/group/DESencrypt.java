/*
 * Encrypts strings with DES under a key fixed in the class and prints the cipher bytes; each call
 * builds its own key and Cipher, so calls share no state. main encrypts the same input twice and
 * compares the results.
 */
package com.welvitix.base.sys.group;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESencrypt {
    /**
     * Eight bytes, the length DESKeySpec takes as the key; a shorter array makes it throw.
     */
    private final static byte[] Key = "changeme".getBytes();
    
    public String encrypt(String password) {
        SecureRandom sr = new SecureRandom();
        byte[] encryptedData = null;
        try {
        	
	        DESKeySpec dsk = new DESKeySpec(Key);
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	        SecretKey key = keyFactory.generateSecret(dsk);
        
        	//Cipher 负责完成加密或解密工作，基于DES
	        Cipher cipher = Cipher.getInstance("DES");
	        // The bare "DES" transformation uses the provider's default mode and padding, ECB with
	        // PKCS5 in the standard JDK provider, so the SecureRandom has no effect and equal
	        // inputs give equal output.
	        cipher.init(Cipher.ENCRYPT_MODE, key, sr);
	        byte[] data = password.getBytes();
	        // Padding fills whole 8-byte blocks, so an empty input yields 8 bytes.
	        encryptedData = cipher.doFinal(data);
	        System.out.print("encrypt:");
	        printbyte(encryptedData);
	        String rkey = new String(encryptedData);
	        printbyte(rkey.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new String(encryptedData);
    }

    public String deencrypt(String password) {
                
        SecureRandom sr = new SecureRandom();
        byte[] rawKeyData =Key;
        try {
	        DESKeySpec dks = new DESKeySpec(rawKeyData);
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	        SecretKey key = keyFactory.generateSecret(dks);
	        
	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.DECRYPT_MODE, key, sr);
	        byte[] encryptedData = encrypt("").getBytes();
	        String ss = new String(encryptedData);
	        System.out.println(""+ss);
	        printbyte(encryptedData);
	        byte[] decryptedData = cipher.doFinal(encryptedData);
	        String dss = new String(decryptedData);
	        System.out.println(""+dss);
	        printbyte(decryptedData);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    // Decrypted text is only printed; null is returned on every path.
	    return null;
    }
    
    private void printbyte(byte[] bytes){
        System.out.println("the next:");
        String ss = null;
        Byte bt = null;
        // Each byte is printed twice side by side, from the primitive and from the boxed Byte, so
        // -5 prints as -5-5.
        for(int j=0;j<bytes.length;j++){
            bt = new Byte(bytes[j]);
            
            System.out.println(bytes[j]+""+bt.toString());
            
        }
    }

    public static void main(String[] args) {
        DESencrypt test = new DESencrypt();
        String hawk1 = test.encrypt("");
        String hawk2 = test.encrypt("");
        
        if(hawk1.equals(hawk2)) System.out.println("hawk1 equals hawk2");
        else if(hawk1==hawk2) System.out.println("");
        else{
        	System.out.println("");
        }
    }
    
}
