/*
 * Drives HTTP requests, connectivity changes, log batches and downloads against a local HTTPS
 * MockWebServer, through the same entry points the engine uses, NativeApp and Downloader. setUp
 * starts the server before GameStart.start() and points BuildConfig.serverLogUrl at it, so both
 * the app's requests and its log uploads reach this server. Each case enqueues responses, makes a
 * call, reads what the server received and checks the string that Engine.next() returns. The
 * Engine.App and Engine.Download shadows are installed for the whole class.
 */
package com.ellelin.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ellelin.mobile.BuildConfig;
import com.ellelin.mobile.android.network.RequestExecutor;
import com.ellelin.mobile.downloader.Downloader;
import com.ellelin.mobile.network.Configuration;
import com.ellelin.mobile.network.HttpRequest;
import com.ellelin.mobile.network.HttpResponse;
import com.ellelin.mobile.network.HttpResponseHandler;
import com.ellelin.mobile.network.UnzippedHttpResponse;
import com.ellelin.mobile.utils.compress.AndroidDecompressor;
import com.fenvavel.atlantis.MainActivity;
import com.fenvavel.atlantis.GameStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HTTP, network state, server logs and downloads, called as the engine calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.App.class, Engine.Download.class})
public class NetworkTest {
    private MockWebServer server;
    private String url;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        url = LocalServer.baseUrl(server);
        // serverLogBatch posts to this URL, as logBatchIsSentCompressed checks.
        BuildConfig.serverLogUrl = url;
        main = GameStart.start();
        Engine.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // Wraps the bytes in the zlib format with default settings, which InflaterInputStream and a
    // default Inflater read back.
    private static byte[] deflate(byte[] bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(bytes);
        deflater.close();
        return out.toByteArray();
    }

    /** Lets the GL thread run what was queued on it so far. */
    private static void awaitGlThread() throws InterruptedException {
        GameStart.awaitGlThread();
    }

    @Test
    public void getAndPostReachTheEngineWithTheirHandles() throws Exception {
        server.enqueue(new MockResponse().setBody("found").setHeader("Content-Type", "text/plain"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("made"));

        NativeApp.sendHttpRequest(url.replace("https", "http") + "/find", "GET",
                "q=sea shell&n=1".getBytes(), null, 5000, 7);
        RecordedRequest get = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("GET /find?q=sea+shell&n=1 HTTP/1.1", get.getRequestLine());
        // The expected call holds the handle, status, content type and body.
        assertEquals("response 7 200 text/plain found @gl", Engine.next());

        NativeApp.sendHttpRequest(url + "/make", "POST", "{\"a\":1}".getBytes(),
                "application/json", 5000, 8);
        RecordedRequest post = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        assertEquals("application/json", post.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", post.getBody().readUtf8());
        // A response without a Content-Type shows as null.
        assertEquals("response 8 201 null made @gl", Engine.next());

        server.enqueue(new MockResponse().setBody("untyped"));
        // An empty content type still sends raw as the request body.
        NativeApp.sendHttpRequest(url, "POST", "raw".getBytes(), "", 5000, 9);
        assertEquals("raw", server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("response 9 200 null untyped @gl", Engine.next());

        server.enqueue(new MockResponse().setBody("signed"));
        server.enqueue(new MockResponse().setBody("named"));
        // A value containing = is percent-encoded, so abc== becomes abc%3D%3D. An empty value
        // keeps its = sign, as name= shows.
        NativeApp.sendHttpRequest(url + "/find", "GET", "sig=abc==&page=2".getBytes(), null, 5000,
                102);
        assertEquals("/find?sig=abc%3D%3D&page=2", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals("response 102 200 null signed @gl", Engine.next());
        NativeApp.sendHttpRequest(url + "/find", "GET", "name=&id=5".getBytes(), null, 5000, 103);
        assertEquals("/find?name=&id=5", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals("response 103 200 null named @gl", Engine.next());

        server.enqueue(new MockResponse().setBody("moved"));
        // A key with no = is sent as all=, and in the URL value : becomes %3A and / becomes %2F.
        NativeApp.sendHttpRequest(url.replace("https", "http") + "/go", "GET",
                "all&to=http://a".getBytes(), null, 5000, 104);
        assertEquals("/go?all=&to=http%3A%2F%2Fa", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals("response 104 200 null moved @gl", Engine.next());
    }

    @Test
    public void refusedTimedOutAndOfflineRequestsFail() throws Exception {
        // A server that was started and then shut down leaves a port nothing listens on, so the
        // connection is refused.
        MockWebServer closed = LocalServer.start();
        String closedUrl = LocalServer.baseUrl(closed);
        closed.shutdown();
        NativeApp.sendHttpRequest(closedUrl, "GET", new byte[0], null, 5000, 1);
        // The refused connection is expected to be reported with code 6 for handle 1.
        assertEquals("failed 1 6 @gl", Engine.next());

        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // NO_RESPONSE never answers, so the 300 ms timeout ends the request with code -2.
        NativeApp.sendHttpRequest(url, "GET", new byte[0], null, 300, 2);
        assertEquals("failed 2 -2 @gl", Engine.next());

        // subscribe reports the current state at once; here the network is up.
        NativeApp.subscribe(3);
        assertEquals("network 3 true @gl", Engine.next());
        ConnectivityManager connectivity =
                (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline. The broadcast is delivered to subscriber
        // 3 only after the main looper is idled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("network 3 false @gl", Engine.next());
        NativeApp.sendHttpRequest(url, "GET", new byte[0], null, 5000, 4);
        // While offline the request fails with -3, and the expected string lacks the @gl mark that
        // the other calls carry.
        assertEquals("failed 4 -3", Engine.next());

        // After unsubscribe, another broadcast must leave nothing queued once the GL thread has
        // run.
        NativeApp.unsubscribe(3);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitGlThread();
        assertNull(Engine.poll());
    }

    @Test
    public void plainExecutorGetsZippedBodyThatUnzips() throws Exception {
        // A plain HTTP server, separate from the shared HTTPS one, for a RequestExecutor built
        // directly with a default Configuration.
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setBody("unread"));
        // The first response answers the request with no handler. The second carries a deflated
        // body that the handler unwraps.
        plain.enqueue(new MockResponse().setBody(new Buffer().write(deflate("unzipped".getBytes()))));
        plain.start();
        HttpRequest request = new HttpRequest("GET");
        request.setUrl(plain.url("/zipped").toString());
        final HttpResponse[] answer = new HttpResponse[1];
        final CountDownLatch done = new CountDownLatch(1);
        RequestExecutor executor = new RequestExecutor(new Configuration.Builder().build());
        // The same request object is sent twice, first with a null handler.
        executor.execute(request, null);
        executor.execute(request,
                new HttpResponseHandler() {
                    @Override
                    public void handle(HttpResponse response) {
                        answer[0] = new UnzippedHttpResponse(response,
                                new AndroidDecompressor(new Inflater()));
                        done.countDown();
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Discards the request sent with no handler.
        plain.takeRequest();
        // The answer nobody handles is closed, so its connection carries the next request.
        assertEquals(1, plain.takeRequest().getSequenceNumber());
        plain.shutdown();
        assertEquals(200, answer[0].statusCode());
        assertEquals("unzipped", new String(answer[0].getResult()));
        // The unzipped answer is wrapped again, but its bytes are not deflate data, so status -1
        // and empty text are expected.
        HttpResponse unreadable = new UnzippedHttpResponse(answer[0], new AndroidDecompressor(new Inflater()));
        assertEquals(-1, unreadable.statusCode());
        assertEquals("", unreadable.getResultAsString());
    }

    @Test
    public void logBatchIsSentCompressed() throws Exception {
        server.enqueue(new MockResponse());
        // The path's query names the project and gives uid=not+registered.
        NativeApp.serverLogBatch("record one;record two".getBytes());
        RecordedRequest batch = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/batch?project=Atlantis&uid=not+registered", batch.getPath());
        assertEquals("application/octet-stream", batch.getHeader("Content-Type"));
        // 64 bytes is more than the 21-byte text, and a single read is assumed to return all of
        // it.
        byte[] flat = new byte[64];
        int length = new InflaterInputStream(batch.getBody().inputStream()).read(flat);
        assertEquals("record one;record two", new String(flat, 0, length));
    }

    @Test
    public void downloadSendsStartChunksFinishOrError() throws Exception {
        StringBuilder body = new StringBuilder();
        // Writes 0, through 1999, which is 20 + 270 + 3600 + 5000 = 8890 characters, so the body
        // needs at least three 4096-byte chunks.
        for (int i = 0; i < 2000; i++) {
            body.append(i).append(',');
        }
        server.enqueue(new MockResponse().setBody(body.toString()));
        server.enqueue(new MockResponse().setResponseCode(404));

        Downloader downloader = new Downloader();
        downloader.download(1, 2, url + "/pack");
        // start carries both ids and the content length, 8890.
        assertEquals("start 1 2 " + body.length() + " @gl", Engine.next());
        StringBuilder received = new StringBuilder();
        String call;
        while ((call = Engine.next()).startsWith("chunk ")) {
            // Removes the 6-character chunk prefix and the 4-character trailing " @gl".
            String chunk = call.substring(6, call.length() - 4);
            assertTrue(chunk.length() <= 4096);
            received.append(chunk);
        }
        assertEquals(body.toString(), received.toString());
        assertEquals("finish 1 2 @gl", call);

        // The 404 response is expected as error 5, while an empty URL and one without a scheme
        // both give error 2.
        downloader.asyncDownload(1, 2, url + "/missing");
        assertEquals("error 1 2 5 @gl", Engine.next());
        downloader.asyncDownload(1, 2, "");
        assertEquals("error 1 2 2 @gl", Engine.next());
        downloader.download(1, 2, "no scheme");
        assertEquals("error 1 2 2 @gl", Engine.next());

        server.enqueue(new MockResponse());
        downloader.download(1, 2, url.replace("https", "http") + "/http");
        // These two calls take the /pack and /missing requests still queued from above, so the
        // third request is the /http one.
        server.takeRequest();
        server.takeRequest();
        assertEquals("/http", server.takeRequest().getPath());
    }
}
