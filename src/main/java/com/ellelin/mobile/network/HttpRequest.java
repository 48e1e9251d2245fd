package com.ellelin.mobile.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Container for HTTP request parameters.
 */
public class HttpRequest {

    /**
     * Used HTTP method for request execution.
     */
    private String httpMethod;

    /**
     * Content type of request.
     */
    private String type;

    /**
     * URL of request.
     */
    private String url;

    /**
     * Content of request.
     */
    private byte[] content;

    /**
     * Timeout in milliseconds for the request execution.
     */
    private int timeOut = 15 * 1000;

    public HttpRequest(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Return the content of request or empty byte array if content is null.
     *
     * @return - the content of request or empty byte array if content is null.
     */
    public byte[] getContent() {
        return content == null ? new byte[0] : content;
    }

    /**
     * Get HTTP method for request execution.
     *
     * @return the name of the HTTP method
     */
    public String getMethod() {
        return httpMethod;
    }

    /**
     * Return timeout in milliseconds for the request execution.
     *
     * @return - timeout in milliseconds
     */
    public int getTimeOut() {
        return timeOut;
    }

    /**
     * Get the type of request.
     *
     * @return the type of request.
     */
    public String getType() {
        return type;
    }

    /**
     * Get the URL of request.
     *
     * @return the URL of request.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the content of request. The data send using byte array.
     *
     * @param content - the content of request
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Changes HTTP method for request execution.
     *
     * @param httpMethod type of HTTP method to change
     */
    public void setMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Changes timeout in milliseconds for the request execution.
     *
     * @param timeOut - the timeout for the request execution
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Set content type for request.
     *
     * @param type - the content type of request
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Set URL of request.
     *
     * @param url - URL of request.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    protected String urlEncode(String[] pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; ) {
            String key = pairs[i++];
            String value = pairs[i++];
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }

            sb.append(key);
            sb.append("=");
            sb.append(value);
            if (i < pairs.length) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    public void setContent(String str) {
        setContent(str.getBytes());
    }
}
