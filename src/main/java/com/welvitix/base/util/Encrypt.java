package com.welvitix.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Password hashing and decoding: Md5 gives the form kept in sys_user.password, decryptBASE64
 * decodes the password the login page sends.
 */
public class Encrypt {

    /**
     * MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits (leading zeros kept).
     */
    public static String Md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (int i = 0; i < digest.length; i++) {
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes BASE64 text to a UTF-8 string; characters outside the BASE64 alphabet, such as line
     * breaks, are skipped.
     */
    public static String decryptBASE64(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
