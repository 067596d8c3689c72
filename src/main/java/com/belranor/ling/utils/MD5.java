package com.belranor.ling.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests, as the server keeps the wallet's pay password. */
public class MD5 {

    /** The MD5 of a text (UTF-8) as 32 lower-case hex digits. */
    public static String GetMD5Code(String str) {
        try {
            // str must not be null. The same text always hashes the same, because the encoding is
            // fixed.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0..255, so a negative byte prints as two hex digits, e.g. -1 as
                // "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }
}
