/*
 * Collects everything written in memory, then on close encrypts it, writes it to the wrapped
 * stream and closes that stream. Nothing reaches the wrapped stream before close, and flush does
 * nothing.
 */
package com.ellelin.mobile.security;

import com.ellelin.mobile.utils.security.MD5;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class EncryptedOutputStream extends OutputStream {
    private static final int DECRYPTED_HEADER_SIZE = 20;

    private final OutputStream os;

    private final ByteArrayOutputStream bos;

    public EncryptedOutputStream(OutputStream os) {
        this.os = os;

        bos = new ByteArrayOutputStream();

        // Reserves 20 bytes that close overwrites with the payload length and its digest.
        for (int i = 0; i < DECRYPTED_HEADER_SIZE; ++i)
            bos.write(0);
    }

    public void close() throws IOException {
        Random random = new Random();

        int sz = bos.size();

        // Rounds the buffer up to a multiple of 16: 25 bytes (5 of payload) get 7 zero bytes to
        // reach 32.
        int padding = -sz & 15;

        while (padding > 0) {
            bos.write(0);
            --padding;
        }

        byte[] buf = bos.toByteArray();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(header);

        // Records the size before padding, minus the reserved header, so the reader can drop the
        // padding.
        dos.writeInt(sz - DECRYPTED_HEADER_SIZE);

        MD5 md5 = new MD5();
        md5.update(buf, DECRYPTED_HEADER_SIZE, buf.length - DECRYPTED_HEADER_SIZE);
        byte[] digest = md5.finish();

        dos.write(digest);

        System.arraycopy(header.toByteArray(), 0, buf, 0, DECRYPTED_HEADER_SIZE);

        // Only the seed is written out, and the reader rebuilds the same 16-byte key by seeding
        // its own Random with it.
        long seed = System.nanoTime();

        random.setSeed(seed);

        byte[] key = new byte[16];

        random.nextBytes(key);

        AESLightEngine engine = new AESLightEngine();

        engine.init(true, key);

        for (int i = 0; i < buf.length; i += 16)
            engine.processBlock(buf, i, buf, i);

        dos = new DataOutputStream(os);

        dos.writeInt(buf.length);
        dos.writeLong(seed);
        dos.write(buf);

        dos.close();
    }

    public void flush() {
    }

    public void write(byte[] b, int off, int len) {
        bos.write(b, off, len);
    }

    @Override
    public void write(int b) {
        bos.write(b);
    }
}
