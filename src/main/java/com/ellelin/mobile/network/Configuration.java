/*
 * Holds the settings for network requests: a secure flag, a retry flag, two timeouts, and a table
 * that gives each recognised exception class a number. Settings are built once through the nested
 * Builder. The Builder fills the table in its constructor and grows it through supportException or
 * addException, and build hands that same map to the Configuration.
 */
package com.ellelin.mobile.network;

import java.io.SyncFailedException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

public final class Configuration {
  public final boolean secure;
  public final boolean retryOnConnectionFailure;
  public final int readTimeOut;
  public final int connectionTimeOut;
  /**
   * Not final and not copied: it is the Builder's own map, so exceptions added to the Builder
   * after build also appear here.
   */
  public Map<Class, Integer> supportedExceptions;

  public static final class Builder {
    /**
     * These defaults apply when the setters are not called: 20 * 1000 for reading and 10 * 1000
     * for connecting.
     */
    private int readTimeOut = 20 * 1000;
    private int connectionTimeOut = 10 * 1000;
    private boolean secure = false;
    private boolean retryOnConnectionFailure = false;
    private Map<Class, Integer> supportedExceptions = new HashMap<Class, Integer>();

    public Builder() {
      addingBaseExceptions();
    }

    private void addingBaseExceptions() {
      Class[] baseExceptions = new Class[]{
          SSLHandshakeException.class,
          SSLPeerUnverifiedException.class,
          SSLKeyException.class,
          SSLProtocolException.class,
          SSLException.class,
          BindException.class,
          ConnectException.class,
          NoRouteToHostException.class,
          PortUnreachableException.class,
          SocketException.class,
          ProtocolException.class,
          UnknownHostException.class,
          UnknownServiceException.class,
          IllegalStateException.class,
          SyncFailedException.class,
          MalformedURLException.class,
          HttpRetryException.class,
          InvalidPropertiesFormatException.class,
      };
      // Numbers follow array order because each class gets the map size before it is inserted, so
      // SSLHandshakeException gets 0 and InvalidPropertiesFormatException gets 17.
      for (Class c : baseExceptions) {
        supportedExceptions.put(c, supportedExceptions.size());
      }
      // This entry is given -2, outside that sequence, but it still adds to the size, so the first
      // class added later receives 19, not 18.
      supportedExceptions.put(SocketTimeoutException.class, -2);
    }

    /**
     * Keys on the runtime class, so a subclass of a listed exception gets a new number of its own;
     * a null argument throws NullPointerException.
     */
    public Builder supportException(Throwable e) {
      addException(e.getClass());
      return this;
    }

    public void addException(Class e) {
      // A class already present keeps its number, so repeated calls never reassign numbers.
      if (!supportedExceptions.containsKey(e)) {
        supportedExceptions.put(e, supportedExceptions.size());
      }
    }

    public Builder retryOnConnectionFailure() {
      retryOnConnectionFailure = true;
      return this;
    }

    public Builder secure() {
      secure = true;
      return this;
    }

    public Builder setConnectionTimeOut(int connectionTimeOut) {
      this.connectionTimeOut = connectionTimeOut;
      return this;
    }

    public Builder setReadTimeOut(int readTimeOut) {
      this.readTimeOut = readTimeOut;
      return this;
    }

    public Configuration build() {
      return new Configuration(secure, retryOnConnectionFailure, readTimeOut, connectionTimeOut, supportedExceptions);
    }
  }


  private Configuration(
      boolean secure, boolean retryOnConnectionFailure, int readTimeOut, int connectionTimeOut,
      Map<Class, Integer> supportedExceptions) {
    this.secure = secure;
    this.retryOnConnectionFailure = retryOnConnectionFailure;
    this.readTimeOut = readTimeOut;
    this.connectionTimeOut = connectionTimeOut;
    this.supportedExceptions = supportedExceptions;
  }

  public static final String HTTP = "http";
  public static final String HTTPS = "https";
}
