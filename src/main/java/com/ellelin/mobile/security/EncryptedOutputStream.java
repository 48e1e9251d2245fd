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

        for (int i = 0; i < DECRYPTED_HEADER_SIZE; ++i)
            bos.write(0);
    }

    public void close() throws IOException {
        Random r = new Random();

        int sz = bos.size();

        int a = -sz & 15;

        while (a > 0) {
            bos.write(0);
            --a;
        }

        byte[] buf = bos.toByteArray();

        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos1);

        dos.writeInt(sz - DECRYPTED_HEADER_SIZE);

        MD5 md5 = new MD5();
        md5.update(buf, DECRYPTED_HEADER_SIZE, buf.length - DECRYPTED_HEADER_SIZE);
        byte[] h = md5.finish();

        dos.write(h);

        byte[] tmp = bos1.toByteArray();

        System.arraycopy(tmp, 0, buf, 0, DECRYPTED_HEADER_SIZE);

        long seed = System.nanoTime();

        r.setSeed(seed);

        byte[] key = new byte[16];

        r.nextBytes(key);

        AESLightEngine c = new AESLightEngine();

        c.init(true, key);

        for (int i = 0; i < buf.length; i += 16)
            c.processBlock(buf, i, buf, i);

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
