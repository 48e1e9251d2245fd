/*
 * Builds a POST to the log server's /batch path whose body is the given bytes deflated, with
 * project and uid in the query string.
 */
package com.ellelin.mobile.android;

import com.ellelin.mobile.BuildConfig;
import com.ellelin.mobile.utils.compress.AndroidCompressor;
import com.ellelin.mobile.utils.compress.CompressedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Sends a batch of the engine's log records, deflated, to the log server.
 */
public class ServerCompressedLogRequest extends ServerLogRequest {
    public ServerCompressedLogRequest(String uid, byte[] flatBuffer) throws IOException {
        super("/batch");
        setUrl(getUrl() + "?" + urlEncode(new String[]{"project", BuildConfig.projectName, "uid", uid}));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new CompressedOutputStream(bytes, new AndroidCompressor(new Deflater()));
        out.write(flatBuffer);
        // close runs before toByteArray so that whatever the stream writes on closing is part of
        // the body.
        out.close();
        setType("application/octet-stream");
        setContent(bytes.toByteArray());
    }
}
