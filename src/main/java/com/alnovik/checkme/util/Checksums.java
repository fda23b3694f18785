package com.alnovik.checkme.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the API: hash (SHA-256) signs requests, device ids and assign records; checksum (MD5)
 * makes login passwords and old-record checksums. Both are lower-case hex of the UTF-8 text.
 */
public class Checksums {
    public static String hash(String text) {
        return digest("SHA-256", text);
    }

    public static String checksum(String text) {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both are part of every Java platform.
            throw new IllegalStateException(e);
        }
    }
}
