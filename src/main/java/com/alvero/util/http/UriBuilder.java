/*
 * Collects the parts of a URI in mutable fields and assembles them on each toUri call. The scheme
 * defaults to HTTPS, and the default port -1 means the URI has no port.
 */
package com.alvero.util.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class UriBuilder {
  private Scheme myScheme = Scheme.HTTPS;
  private String myHost;
  private int myPort = -1;
  private String myPath;

  @NotNull
  public UriBuilder scheme(@NotNull Scheme scheme) {
    myScheme = scheme;
    return this;
  }

  @NotNull
  public UriBuilder host(@NotNull String host) {
    myHost = host;
    return this;
  }

  @NotNull
  public UriBuilder port(int port) {
    myPort = port;
    return this;
  }

  @NotNull
  public UriBuilder path(@NotNull String path) {
    myPath = path;
    return this;
  }

  @NotNull
  public URI toUri() {
    try {
      // This constructor quotes illegal path characters, so a space becomes %20. A path that does
      // not start with / fails with URISyntaxException, which is rethrown as
      // IllegalArgumentException.
      return new URI(myScheme.name().toLowerCase(Locale.US), null, myHost, myPort, myPath, null, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public String toString() {
    // The URI is rebuilt on every call, so toString can throw the same exception that toUri
    // throws.
    return toUri().toString();
  }
}
