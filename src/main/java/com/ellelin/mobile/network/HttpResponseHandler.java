package com.ellelin.mobile.network;

public interface HttpResponseHandler {
    void handle(HttpResponse response);

    /**
     * @param errorCode -2 for a timeout, -3 when offline, the Configuration's code for a listed
     *                  exception, -1 otherwise.
     */
    void onFailed(int errorCode);
}
