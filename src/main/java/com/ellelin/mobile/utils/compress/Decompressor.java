package com.ellelin.mobile.utils.compress;

import java.io.IOException;

/**
 * Inflates data fed through setInput; CompressedInputStream drives it.
 */
public interface Decompressor {
    void setInput(byte[] buffer, int offset, int length);

    boolean needsInput();

    boolean finished();

    /**
     * @return the count of bytes written to buffer, 0 when more input is needed.
     */
    int decompress(byte[] buffer, int offset, int length) throws IOException;

    void destroy();
}
