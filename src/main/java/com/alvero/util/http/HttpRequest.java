/*
 * Builds a one-shot JSON POST. The setters only record settings. The first getResponseCode or
 * getResponseText call opens the connection, writes the body as UTF-8, and caches the status and
 * text, and later calls reuse that cached result. Setters called after a successful send therefore
 * change nothing. In all-certificate mode, the socket factory and host check are replaced on that
 * HTTPS connection only.
 */
package com.alvero.util.http;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.jetbrains.annotations.NotNull;

/**
 * A POST of a JSON body; sent once, on the first read of the response.
 */
public final class HttpRequest {
  @NotNull
  private final UriBuilder myUri;
  private boolean myTrustAllSslCertificates;
  /**
   * HttpURLConnection treats the default value 0 as no timeout, and a negative value makes send
   * throw IllegalArgumentException.
   */
  private int myConnectTimeoutMs;
  private int myReadTimeoutMs;
  @NotNull
  private String myBody = "";

  private int myResponseCode = -1;
  /**
   * Null means the request has not been sent, and send uses it as its done flag.
   */
  private String myResponseText;

  public HttpRequest(@NotNull UriBuilder uri) {
    myUri = uri;
  }

  @NotNull
  public HttpRequest trustAllSslCertificates(boolean trustAll) {
    myTrustAllSslCertificates = trustAll;
    return this;
  }

  @NotNull
  public HttpRequest connectTimeout(int timeoutMs) {
    myConnectTimeoutMs = timeoutMs;
    return this;
  }

  @NotNull
  public HttpRequest readTimeout(int timeoutMs) {
    myReadTimeoutMs = timeoutMs;
    return this;
  }

  @NotNull
  public HttpRequest body(@NotNull String body) {
    myBody = body;
    return this;
  }

  public int getResponseCode() {
    send();
    return myResponseCode;
  }

  /** The answer's text, the error body too for a non-200 status. */
  @NotNull
  public String getResponseText() {
    send();
    return myResponseText;
  }

  private void send() {
    // A failed attempt leaves the text null, so the next read repeats the whole request.
    if (myResponseText != null) {
      return;
    }
    try {
      // toUri throws IllegalArgumentException for a host or path the URI class rejects, and that
      // exception is not caught here.
      HttpURLConnection connection = (HttpURLConnection)myUri.toUri().toURL().openConnection();
      if (myTrustAllSslCertificates && connection instanceof HttpsURLConnection) {
        trustAll((HttpsURLConnection)connection);
      }
      connection.setConnectTimeout(myConnectTimeoutMs);
      connection.setReadTimeout(myReadTimeoutMs);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      // This must come before getOutputStream, which throws otherwise. An empty body still sends a
      // zero-length POST.
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(myBody.getBytes(StandardCharsets.UTF_8));
      }
      myResponseCode = connection.getResponseCode();
      // Codes of 400 and above are read from the error stream, because getInputStream would throw
      // for them. The error stream can be null when the server sent no body, which gives "".
      InputStream in = myResponseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
      myResponseText = in == null ? "" : readText(in);
    } catch (IOException e) {
      // The message gets the URI appended in parentheses, so a refused connection names the
      // address it tried.
      throw new UncheckedIOException(e.getMessage() + " (" + myUri + ")", e);
    }
  }

  @NotNull
  private static String readText(@NotNull InputStream in) throws IOException {
    // Closes the stream it is given, which releases the connection's stream once it has been read.
    try (InputStream stream = in) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // All bytes are collected before decoding, so a UTF-8 character split across two reads is
      // still decoded whole.
      byte[] buffer = new byte[8192];
      int n;
      while ((n = stream.read(buffer)) != -1) {
        bytes.write(buffer, 0, n);
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  // Accepts any certificate and host name on this connection only
  private static void trustAll(@NotNull HttpsURLConnection connection) {
    // Both check methods return without throwing, and for an X509TrustManager that means the chain
    // is accepted.
    TrustManager trustManager = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key managers and a null random source take the defaults. A new context is made on
      // each call, so the JVM's default socket factory is left as it was.
      context.init(null, new TrustManager[]{trustManager}, null);
      connection.setSSLSocketFactory(context.getSocketFactory());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    connection.setHostnameVerifier((hostname, session) -> true);
  }
}
