/*
 * Sends HttpRequest objects through OkHttp on a background AsyncExecutor and passes the outcome to
 * an HttpResponseHandler through RenderingThreadRunner. The constructor builds one OkHttpClient
 * from a Configuration. execute builds the URL on the calling thread. The task then attaches any
 * POST body, applies the request's read timeout and runs the call synchronously. A response is
 * read fully into an HttpClientResponse before the handler sees it. Failures become numeric codes:
 * -2 for a socket timeout, a configured code for listed exception classes and -1 otherwise.
 */
package com.ellelin.mobile.android.network;

import com.ellelin.mobile.network.Configuration;
import com.ellelin.mobile.network.HttpRequest;
import com.ellelin.mobile.network.HttpResponse;
import com.ellelin.mobile.network.HttpResponseHandler;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.ellelin.mobile.utils.StreamUtils;
import com.ellelin.mobile.utils.async.AsyncExecutor;
import com.ellelin.mobile.utils.async.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RequestExecutor {

    /**
     * Runs each network call off the caller's thread.
     */
    private final AsyncExecutor asyncExecutor;
    /**
     * Delivers every handler callback, both success and failure.
     */
    private final RenderingThreadRunner renderingThreadRunner;

    /**
     * Base client whose retry and connect settings carry over to the per-request clients derived
     * from it with newBuilder.
     */
    private final OkHttpClient client;
    /**
     * Read at construction, and again in fixProtocol and when failure codes are mapped.
     */
    private final Configuration configuration;

    /**
     * Uses whatever defaults Configuration.Builder produces.
     */
    public RequestExecutor() {
        this(new Configuration.Builder().build());
    }

    /**
     * Both timeouts are taken as milliseconds.
     */
    public RequestExecutor(Configuration configuration) {
        this.configuration = configuration;
        client = new OkHttpClient()
                .newBuilder()
                .retryOnConnectionFailure(configuration.retryOnConnectionFailure)
                .connectTimeout(configuration.connectionTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(configuration.readTimeOut, TimeUnit.MILLISECONDS)
                .build();

        asyncExecutor = new AsyncExecutor();
        renderingThreadRunner = new RenderingThreadRunner();
    }

    @Deprecated
    private String fixProtocol(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Can't fix protocol at null or empty URL");
        }

        if (configuration.secure) {
            if (url.startsWith("https")) {
                return url;
            } else {
                return url.replaceFirst("^http", "https");
            }
        } else {
            if (url.startsWith("https")) {
                return url.replaceFirst("^https", "http");
            } else {
                return url;
            }
        }
    }

    /**
     * Returns at once, and the outcome arrives later on the handler. A null handler is allowed and
     * the response is then just closed.
     */
    public void execute(final HttpRequest httpRequest, final HttpResponseHandler httpResponseHandler) {
        final String method = httpRequest.getMethod();
        final Request.Builder builder = new Request.Builder();
        if (method.equalsIgnoreCase("GET")) {
            final byte[] content = httpRequest.getContent();
            final String query = (content != null && content.length > 0) ? "?" + new String(content) : "";
            builder.url(fixProtocol(httpRequest.getUrl() + query));
        } else {
            builder.url(fixProtocol(httpRequest.getUrl()));
        }

        // Worked out on the calling thread so the task only reads a final flag.
        final boolean isPostMethod = method.equalsIgnoreCase("POST");
        asyncExecutor.submit(new AsyncTask<Void>() {
            @Override
            public Void call() {
                try {
                    byte[] content = httpRequest.getContent();
                    // Only POST attaches a body. Its media type comes from httpRequest.getType(),
                    // and a body without one is sent untyped.
                    if (isPostMethod && content != null) {
                        String type = httpRequest.getType();
                        builder.post(RequestBody.create(type == null ? null : MediaType.parse(type), content));
                    }
                    // The request's own timeout bounds the wait for the answer.
                    Response response = client.newBuilder()
                            .readTimeout(httpRequest.getTimeOut(), TimeUnit.MILLISECONDS).build()
                            .newCall(builder.build()).execute();
                    // The HttpClientResponse constructor reads and closes the body on this
                    // background thread, so the handler gets plain data. Without a handler the
                    // response is closed so its connection is released.
                    if (httpResponseHandler != null) {
                        final HttpClientResponse clientResponse = new HttpClientResponse(response);
                        renderingThreadRunner.run(new Runnable() {
                            @Override
                            public void run() {
                                httpResponseHandler.handle(clientResponse);
                            }
                        });
                    } else {
                        response.close();
                    }
                } catch (SocketTimeoutException e) {
                    if (httpResponseHandler != null) {
                        renderingThreadRunner.run(new Runnable() {
                            @Override
                            public void run() {
                                httpResponseHandler.onFailed(-2);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (httpResponseHandler != null) {
                        renderingThreadRunner.run(new Runnable() {
                            @Override
                            public void run() {
                                // The lookup matches the exact exception class only, so a subclass
                                // of a listed exception falls through to -1.
                                if (configuration.supportedExceptions.containsKey(e.getClass())) {
                                    httpResponseHandler.onFailed(configuration.supportedExceptions.get(e.getClass()));
                                } else {
                                    httpResponseHandler.onFailed(-1);
                                }
                            }
                        });
                    }
                }
                return null;
            }
        });
    }

    /**
     * Snapshot of an OkHttp response: status, content type and the whole body are copied out in
     * the constructor, and the body is closed in every case.
     */
    private static class HttpClientResponse implements HttpResponse {
        private final String contentType;
        private final int statusCode;
        private final String statusMessage;
        private byte[] bytes;

        private String content;

        HttpClientResponse(Response response) {
            final ResponseBody body = response.body();

            statusCode = response.code();
            statusMessage = response.message();

            final MediaType mediaType = body.contentType();
            // Null when the response has no Content-Type header.
            contentType = mediaType != null ? mediaType.toString() : null;

            try {
                bytes = body.bytes();
                // Decoded with the platform default charset whatever the content type says.
                content = new String(bytes);
            } catch (IOException e) {
                // On a read failure the bytes become empty and the string holds the exception
                // message, while the status fields still reflect the response.
                bytes = StreamUtils.EMPTY_BYTES;
                content = e.getMessage();
            } finally {
                body.close();
            }
        }

        @Override
        public String contentType() {
            return contentType;
        }

        @Override
        public byte[] getResult() {
            // Returns the stored array itself, so callers share it with this response.
            return bytes;
        }

        @Override
        public String getResultAsString() {
            return content;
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
}
