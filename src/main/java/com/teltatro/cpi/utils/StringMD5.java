/*
 * Hashes text with MD5 and writes the 16 digest bytes as 32 lower-case hex characters.
 */
package com.teltatro.cpi.utils;

import java.security.MessageDigest;

public class StringMD5 {
    /** The MD5 of the text's UTF-8 bytes as lower-case hex. */
    public static String encrypt(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff stops a negative byte from sign-extending: byte -1 gives "ff", and
        // byte 10 gives "0a".
        for ( byte b : digest ) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
