package com.ellelin.mobile.utils.compress;

/**
 * Deflates data fed through setInput; CompressedOutputStream drives it.
 */
public interface Compressor {
    void setInput(byte[] buffer, int offset, int length);

    boolean needsInput();

    /**
     * No more input follows.
     */
    void finish();

    boolean finished();

    /**
     * @return the count of compressed bytes written to buffer.
     */
    int compress(byte[] buffer, int offset, int length);

    void destroy();
}
