/*
 * Adapts java.util.zip.Deflater to Compressor by delegating each call directly. The caller
 * supplies the Deflater with its level and format already set.
 */
package com.ellelin.mobile.utils.compress;

import java.util.zip.Deflater;

public class AndroidCompressor implements Compressor {
    private final Deflater deflater;

    public AndroidCompressor(Deflater deflater) {
        this.deflater = deflater;
    }

    @Override
    public void setInput(byte[] buffer, int offset, int length) {
        deflater.setInput(buffer, offset, length);
    }

    @Override
    public boolean needsInput() {
        return deflater.needsInput();
    }

    @Override
    public void finish() {
        deflater.finish();
    }

    @Override
    public boolean finished() {
        return deflater.finished();
    }

    @Override
    public int compress(byte[] buffer, int offset, int length) {
        // Returns 0 when the deflater needs more input or has nothing buffered to emit.
        return deflater.deflate(buffer, offset, length);
    }

    @Override
    public void destroy() {
        // end frees the Deflater's native memory, and the Deflater must not be used afterwards.
        deflater.end();
    }
}
