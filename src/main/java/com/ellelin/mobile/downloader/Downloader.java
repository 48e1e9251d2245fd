/*
 * Fetches a URL over HTTPS with OkHttp and streams the body to native code in chunks. download
 * runs on the calling thread, and asyncDownload runs it through an AsyncExecutor. Each event is
 * posted through RenderingThreadRunner to a native method along with the two pointers passed in:
 * start with the content length, each chunk, finish, or an error carrying a Progress.Error
 * ordinal. A successful call yields start, then any number of updates, then finish. A failed one
 * yields a single error, which can follow start and updates when reading fails midway.
 */
package com.ellelin.mobile.downloader;

import com.ellelin.mobile.network.Configuration;
import com.ellelin.mobile.sucre.Strings;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.ellelin.mobile.utils.async.AsyncExecutor;
import com.ellelin.mobile.utils.async.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class Downloader {

    /**
     * Each read asks for at most 4096 bytes, so each update array holds at most 4096 bytes.
     */
    private static final long BUFFER_SIZE = 1024 * 4;

    private final OkHttpClient okHttp;

    private final AsyncExecutor asyncExecutor = new AsyncExecutor();
    private final RenderingThreadRunner renderingThreadRunner = new RenderingThreadRunner();

    public Downloader() {
        this(new Configuration.Builder().retryOnConnectionFailure().secure().build());
    }

    /**
     * The configuration's timeouts are applied in milliseconds.
     */
    public Downloader(final Configuration configuration) {
        okHttp = new OkHttpClient()
                .newBuilder()
                .retryOnConnectionFailure(configuration.retryOnConnectionFailure)
                .connectTimeout(configuration.connectionTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(configuration.readTimeOut, TimeUnit.MILLISECONDS)
                .build();
    }

    private boolean isValidUrl(final String uri) {
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL, so
        // other schemes are rejected here.
        return !Strings.isEmpty(uri) && HttpUrl.parse(uri) != null;
    }

    private native void native_progressError(final long pointerToFile, final long pointerToDownloader, final int codeNumber, final String errorMessage);

    private void onError(final Progress.Error error, final String message, final long pointerToFile, final long pointerToDownloader) {
        renderingThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                // The ordinal is the error code on the native side and Progress.Error.cast maps it
                // back, so reordering the enum changes every code.
                native_progressError(pointerToFile, pointerToDownloader, error.ordinal(), message);
            }
        });
    }

    private native void native_progressUpdate(final long pointerToFile, final long pointerToDownloader, final byte[] data);

    private void onProgressUpdate(final byte[] data, final long pointerToFile, final long pointerToDownloader) {
        renderingThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                native_progressUpdate(pointerToFile, pointerToDownloader, data);
            }
        });
    }

    private native void native_progressFinish(final long pointerToFile, final long pointerToDownloader);

    private void onProgressFinish(final long pointerToFile, final long pointerToDownloader) {
        renderingThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                native_progressFinish(pointerToFile, pointerToDownloader);
            }
        });
    }

    private native void native_progressStart(final long pointerToFile, final long pointerToDownloader, final long totalSize);

    private void onProgressStart(final long totalSize, final long pointerToFile, final long pointerToDownloader) {
        renderingThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                native_progressStart(pointerToFile, pointerToDownloader, totalSize);
            }
        });
    }

    public void asyncDownload(final long pointerToFile, final long pointerToDownloader, final String uri) {
        asyncExecutor.submit(new AsyncTask<Void>() {
            @Override
            public Void call() {
                download(pointerToFile, pointerToDownloader, uri);
                return null;
            }
        });
    }

    public void download(final long pointerToFile, final long pointerToDownloader, final String uri) {
        if (isValidUrl(uri)) {

            final String httpsUri = uri.startsWith("https") ? uri : uri.replaceFirst("^http", "https");
            final Request.Builder requestBuilder = new Request.Builder().url(httpsUri);
            final Request request = requestBuilder.build();

            // try-with-resources closes the response, and with it the body source, on every path
            // including the early return.
            try (final Response response = okHttp.newCall(request).execute()) {

                // A non-2xx status reports the HTTP reason phrase as the message, and no start
                // event is sent.
                if (!response.isSuccessful()) {
                    onError(Progress.Error.UNEXPECTED_STATUS_CODE, response.message(), pointerToFile, pointerToDownloader);
                    return;
                }

                final ResponseBody body = response.body();
                final Source source = body.source();
                // Only the sink's buffer is used, as scratch space for reads; readByteArray drains
                // each chunk, so flush writes nothing to the stream.
                final BufferedSink sink = Okio.buffer(Okio.sink(new ByteArrayOutputStream()));
                final Buffer buffer = sink.buffer();

                // OkHttp reports -1 as the content length when it is unknown, and that value is
                // passed to native code as is.
                onProgressStart(body.contentLength(), pointerToFile, pointerToDownloader);

                long read = 0;
                // read returns up to BUFFER_SIZE bytes, or -1 at end; a 10,000-byte body might
                // arrive as 4096, 4096 and 1808.
                while ((read = source.read(buffer, BUFFER_SIZE)) != -1) {
                    final byte[] byteArray = buffer.readByteArray(read);
                    onProgressUpdate(byteArray, pointerToFile, pointerToDownloader);
                }

                onProgressFinish(pointerToFile, pointerToDownloader);

                sink.flush();
                sink.close();

            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is an IOException, so it must be caught first or it would
                // be reported as IO_EXCEPTION.
                e.printStackTrace();
                onError(Progress.Error.TIMED_OUT, e.getMessage(), pointerToFile, pointerToDownloader);
            } catch (IOException e) {
                e.printStackTrace();
                onError(Progress.Error.IO_EXCEPTION, e.getMessage(), pointerToFile, pointerToDownloader);
            }
        } else {
            // Null, empty or malformed URIs land here, and the URI itself becomes the error message.
            onError(Progress.Error.INVALID_URI, uri, pointerToFile, pointerToDownloader);
        }
    }
}
