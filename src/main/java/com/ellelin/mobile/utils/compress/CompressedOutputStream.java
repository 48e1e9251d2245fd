/*
 * Each write hands the bytes to the compressor and drains its output through a 1 KB buffer until
 * the compressor asks for more input. close marks the end of input, drains the rest, frees the
 * compressor and then closes the wrapped stream.
 */
package com.ellelin.mobile.utils.compress;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Twin of CompressedInputStream: compresses what is written with a Compressor into the wrapped
 * stream. close finishes the data and closes the wrapped stream.
 */
public class CompressedOutputStream extends OutputStream {
    private final OutputStream stream;
    private final Compressor compressor;
    private final byte[] buf = new byte[1024];

    public CompressedOutputStream(OutputStream stream, Compressor compressor) {
        this.stream = stream;
        this.compressor = compressor;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the array path, one byte of input at a time.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
        compressor.setInput(buffer, off, len);
        // The compressor must be emptied before write returns, because the caller may reuse its
        // buffer and Deflater reads the input array in place.
        while (!compressor.needsInput()) {
            drain();
        }
    }

    @Override
    public void close() throws IOException {
        compressor.finish();
        // After finish, draining continues until the end of the compressed data has been written.
        while (!compressor.finished()) {
            drain();
        }
        compressor.destroy();
        stream.close();
    }

    private void drain() throws IOException {
        int count = compressor.compress(buf, 0, buf.length);
        // A 0 count is skipped, so the wrapped stream gets no empty writes.
        if (count > 0) {
            stream.write(buf, 0, count);
        }
    }
}
