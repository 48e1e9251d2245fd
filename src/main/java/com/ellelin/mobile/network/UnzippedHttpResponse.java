/*
 * Wraps another HttpResponse and decompresses its body at construction with the supplied
 * Decompressor, keeping the original content type, status code and message. A failure while
 * decompressing is folded into the status instead of thrown.
 */
package com.ellelin.mobile.network;

import com.ellelin.mobile.utils.StreamUtils;
import com.ellelin.mobile.utils.compress.CompressedInputStream;
import com.ellelin.mobile.utils.compress.Decompressor;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class UnzippedHttpResponse implements HttpResponse {
    private final byte[] bytes;
    private final int statusCode;
    private final String statusMessage;
    private final String contentType;

    public UnzippedHttpResponse(HttpResponse response, Decompressor decompressor) {
        contentType = response.contentType();
        int code = response.statusCode();
        String message = response.statusMessage();
        byte[] result = response.getResult();
        final ByteArrayInputStream is = new ByteArrayInputStream(result);
        final CompressedInputStream ins = new CompressedInputStream(is, decompressor);
        byte[] data;
        try {
            data = StreamUtils.streamToByteArray(ins, result.length);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the response reports status -1, the exception text as its message
            // and an empty body, replacing the wrapped status.
            code = -1;
            message = e.toString();
            data = StreamUtils.EMPTY_BYTES;
        } finally {
            // Closing in finally releases the decompressing stream on both the success and the
            // failure path.
            StreamUtils.close(ins);
        }
        bytes = data;
        statusCode = code;
        statusMessage = message;
    }

    @Override
    public String contentType() {
        return contentType;
    }

    @Override
    public byte[] getResult() {
        return bytes;
    }

    @Override
    @Deprecated
    public String getResultAsString() {
        // Decodes with the platform default charset.
        return new String(bytes);
    }

    @Override
    public int statusCode() {
        return statusCode;
    }

    @Override
    public String statusMessage() {
        return statusMessage;
    }
}
