/*
 * Reads the layout EncryptedOutputStream writes: an int length, a long seed and that many
 * encrypted bytes. It rebuilds the key from the seed, decrypts in place, checks an MD5 digest and
 * then serves only the payload.
 */
package com.ellelin.mobile.security;

import com.ellelin.mobile.utils.security.MD5;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class EncryptedInputStream extends FilterInputStream {
    private static final int DECRYPTED_HEADER_SIZE = 20;

    public EncryptedInputStream(InputStream inputStream) throws IOException {
        super(null);
        DataInputStream is = new DataInputStream(inputStream);

        int length = is.readInt();
        long seed = is.readLong();
        byte[] bytes = new byte[length];
        is.readFully(bytes);

        // Decryption works on 16-byte blocks, so a length such as 40 is rejected.
        if ((length & 15) != 0)
            throw new EncryptionFormatException();

        Random random = new Random(seed);

        byte[] key = new byte[16];

        random.nextBytes(key);

        AESLightEngine engine = new AESLightEngine();

        engine.init(false, key);

        for (int i = 0; i < length; i += 16)
            engine.processBlock(bytes, i, bytes, i);

        is = new DataInputStream(new ByteArrayInputStream(bytes));

        // The first 4 decrypted bytes hold the payload length and the next 16 hold the digest of
        // everything after byte 20, padding included. For a 5-byte payload the total is 32, and
        // only 5 bytes are exposed.
        length = is.readInt();

        MD5 md5 = new MD5();
        md5.update(bytes, DECRYPTED_HEADER_SIZE, bytes.length - DECRYPTED_HEADER_SIZE);

        byte[] digest = md5.finish();

        for (int i = 0; i < 16; ++i)
            if ((digest[i] & 0xff) != is.read())
                throw new EncryptionFormatException();

        in = new ByteArrayInputStream(bytes, DECRYPTED_HEADER_SIZE, length);
    }
}
