package com.ellelin.mobile.utils;

import com.ellelin.mobile.security.EncryptedInputStream;
import com.ellelin.mobile.security.EncryptedOutputStream;
import com.ellelin.mobile.utils.compress.CompressedInputStream;
import com.ellelin.mobile.utils.compress.CompressedOutputStream;
import com.ellelin.mobile.utils.compress.Compressor;
import com.ellelin.mobile.utils.compress.Decompressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The save format: data is compressed, then encrypted; reading undoes both.
 */
public final class BaseEncryptionFlow {
    private BaseEncryptionFlow() {
    }

    public static OutputStream encryptedCompressedOutput(OutputStream out, Compressor compressor) {
        return new CompressedOutputStream(new EncryptedOutputStream(out), compressor);
    }

    /**
     * Reads and checks the whole encrypted block at once; a damaged one throws
     * EncryptionFormatException.
     */
    public static InputStream encryptedCompressedInput(InputStream in, Decompressor decompressor)
            throws IOException {
        return new CompressedInputStream(new EncryptedInputStream(in), decompressor);
    }
}
