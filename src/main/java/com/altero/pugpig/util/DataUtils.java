/*
 * Hashes a byte array with SHA-256 into a new 32-byte digest; each call takes its own
 * MessageDigest, so calls from several threads share no state.
 */
package com.altero.pugpig.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataUtils {

    public static byte[] SHA256Digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
