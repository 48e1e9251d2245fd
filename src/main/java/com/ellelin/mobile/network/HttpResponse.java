/*
 * Finished HTTP response: status line, content type and body.
 */
package com.ellelin.mobile.network;

public interface HttpResponse {
    String contentType();

    byte[] getResult();

    @Deprecated
    String getResultAsString();

    int statusCode();

    String statusMessage();
}
