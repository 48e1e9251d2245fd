/*
 * Adapts java.util.zip.Inflater to Decompressor by delegating each call directly, with the
 * Inflater supplied by the caller.
 */
package com.ellelin.mobile.utils.compress;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class AndroidDecompressor implements Decompressor {
    private final Inflater inflater;

    public AndroidDecompressor(Inflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public void setInput(byte[] buffer, int offset, int length) {
        inflater.setInput(buffer, offset, length);
    }

    @Override
    public boolean needsInput() {
        return inflater.needsInput();
    }

    @Override
    public boolean finished() {
        return inflater.finished();
    }

    @Override
    public int decompress(byte[] buffer, int offset, int length) throws IOException {
        try {
            // inflate returns 0 when it needs more input or a preset dictionary. Corrupt data
            // raises DataFormatException, which is rewrapped as IOException to fit the stream API.
            return inflater.inflate(buffer, offset, length);
        } catch (DataFormatException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void destroy() {
        // end frees the Inflater's native memory, and the Inflater must not be used afterwards.
        inflater.end();
    }
}
