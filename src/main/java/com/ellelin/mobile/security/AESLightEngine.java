package com.ellelin.mobile.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single 16-byte blocks, for the save format.
 */
public class AESLightEngine {
    private static final int BLOCK_SIZE = 16;

    private Cipher cipher;

    public void init(boolean forEncryption, byte[] key) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Processes the block at inOff into out at outOff; in and out may be the same array.
     *
     * @return the block size.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            byte[] block = cipher.doFinal(in, inOff, BLOCK_SIZE);
            System.arraycopy(block, 0, out, outOff, BLOCK_SIZE);
            return BLOCK_SIZE;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
