/*
 * Stand-in for the Facebook SDK's ImageRequest: an image to download and whom to tell.
 */
package com.facebook.internal;

import android.content.Context;
import android.net.Uri;

public class ImageRequest {
    public interface Callback {
        void onCompleted(ImageResponse response);
    }

    final Context context;
    final Uri imageUri;
    final boolean allowCachedRedirects;
    final Object callerTag;
    final Callback callback;

    private ImageRequest(Builder builder) {
        context = builder.context;
        imageUri = builder.imageUri;
        allowCachedRedirects = builder.allowCachedRedirects;
        callerTag = builder.callerTag;
        callback = builder.callback;
    }

    public static class Builder {
        private final Context context;
        private final Uri imageUri;
        private boolean allowCachedRedirects;
        private Object callerTag;
        private Callback callback;

        /**
         * A null imageUri is accepted here, while the SDK's builder rejects it with an exception.
         */
        public Builder(Context context, Uri imageUri) {
            this.context = context;
            this.imageUri = imageUri;
        }

        public Builder setAllowCachedRedirects(boolean allowCachedRedirects) {
            this.allowCachedRedirects = allowCachedRedirects;
            return this;
        }

        public Builder setCallerTag(Object callerTag) {
            this.callerTag = callerTag;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
