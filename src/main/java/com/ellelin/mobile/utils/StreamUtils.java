/*
 * Stream helpers. close swallows IOException, and streamToByteArray reads an InputStream fully
 * into a byte array without closing it.
 */
package com.ellelin.mobile.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    public static final byte[] EMPTY_BYTES = new byte[0];

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private StreamUtils() {
    }

    /**
     * Closes quietly; a null stream is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Uses the 4096-byte default as the first buffer size.
     */
    public static byte[] streamToByteArray(InputStream is) throws IOException {
        return streamToByteArray(is, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Reads the stream to its end; sizeHint only sizes the first buffer.
     */
    public static byte[] streamToByteArray(InputStream is, int sizeHint) throws IOException {
        // The floor of 32 keeps a zero or negative hint valid for ByteArrayOutputStream, which
        // rejects negative sizes; the buffer still grows past the hint as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(sizeHint, 32));
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count;
        // Only -1 ends the loop; a read of 0 bytes just loops again.
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
