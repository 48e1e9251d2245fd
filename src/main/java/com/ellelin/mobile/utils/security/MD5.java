/*
 * Incremental MD5: feed byte slices with update, then call finish, which returns the 16-byte hash
 * and resets the digest for a new one.
 */
package com.ellelin.mobile.utils.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest over the bytes given to update.
 */
public class MD5 {
    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this path is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
    }

    /**
     * @return the 16-byte digest.
     */
    public byte[] finish() {
        return digest.digest();
    }
}
