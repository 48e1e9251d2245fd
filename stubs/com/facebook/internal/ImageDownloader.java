/*
 * Stand-in for the Facebook SDK's ImageDownloader: reads the image at the request's URI on the
 * SDK's worker thread, decodes it and tells the request's callback on the main thread.
 */
package com.facebook.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class ImageDownloader {
    private ImageDownloader() {
    }

    public static void downloadAsync(final ImageRequest request) {
        FacebookSdk.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try (InputStream in = new URL(request.imageUri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    error = e;
                }
                final ImageResponse response = new ImageResponse(request, error, bitmap);
                if (request.callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onCompleted(response);
                        }
                    });
                }
            }
        });
    }
}
