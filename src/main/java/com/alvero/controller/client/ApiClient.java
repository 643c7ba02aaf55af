/*
 * Sends JSON requests over HTTPS to an agent's API and returns the parsed JSON reply.
 * ApiClientBuilder collects the host, port, optional reverse proxy path, certificate trust and
 * timeouts, and build creates an ApiClient whose fields are all final. request joins the base path
 * from buildBasePath with a relative path, sends the Gson-serialised data, and turns any non-200
 * status into a ControllerException. The static Gson handles only fields marked with @Expose and
 * writes ProbeActivityMode values as lowercase strings through the nested adapter.
 */
package com.alvero.controller.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.util.http.HttpRequest;
import com.alvero.util.http.HttpStatus;
import com.alvero.util.http.Scheme;
import com.alvero.util.http.UriBuilder;
import com.alvero.api.ProbeActivityMode;
import com.alvero.api.controller.ControllerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApiClient {
  @NotNull
  public static final Gson gson = createGson();

  @NotNull
  private final InetSocketAddress address;
  @NotNull
  private final String reverseProxyPath;
  private final boolean trustAllSslCertificates;
  private final int connectTimeoutMs;
  private final int readTimeoutMs;

  private ApiClient(@NotNull InetSocketAddress address,
                    @NotNull String reverseProxyPath,
                    boolean trustAllSslCertificates,
                    int connectTimeoutMs,
                    int readTimeoutMs) {
    this.address = address;
    this.reverseProxyPath = reverseProxyPath;
    this.trustAllSslCertificates = trustAllSslCertificates;
    this.connectTimeoutMs = connectTimeoutMs;
    this.readTimeoutMs = readTimeoutMs;
  }

  @NotNull
  public static ApiClientBuilder builder() {
    return new ApiClientBuilder();
  }

  @NotNull
  public InetSocketAddress getAddress() {
    return address;
  }

  @NotNull
  private static Gson createGson() {
    // With HTML escaping off, characters such as '<' and '=' stay literal in the JSON. Fields
    // without @Expose are neither written nor read.
    return new GsonBuilder()
        .disableHtmlEscaping()
        .excludeFieldsWithoutExposeAnnotation()
        .registerTypeAdapter(ProbeActivityMode.class, new ProbeActivityModeAdapter())
        .create();
  }

  @NotNull
  public String buildBasePath() {
    StringBuilder sb = new StringBuilder();
    // Gives the proxy path exactly one leading and one trailing slash: "" becomes "/", "proxy"
    // becomes "/proxy/", and "/proxy/" is kept. The buffer is never empty at charAt, because an
    // empty path gets the leading slash first.
    if (!reverseProxyPath.startsWith("/")) {
      sb.append('/');
    }
    sb.append(reverseProxyPath);
    if (sb.charAt(sb.length() - 1) != '/') {
      sb.append('/');
    }
    sb.append("yjp/api/v1");
    return sb.toString();
  }

  @NotNull
  public JsonElement request(@NotNull String path, @Nullable final Object data) {
    // The scheme is always HTTPS; a path "foo" becomes the base path plus "/foo".
    UriBuilder uri = new UriBuilder()
        .scheme(Scheme.HTTPS)
        .host(address.getHostString())
        .port(address.getPort())
        .path(buildBasePath() + "/" + path);

    HttpRequest req = new HttpRequest(uri)
        .trustAllSslCertificates(trustAllSslCertificates)
        .connectTimeout(connectTimeoutMs)
        .readTimeout(readTimeoutMs)
        .body(data != null ? gson.toJson(data) : "{}");

    int status = req.getResponseCode();
    String response = req.getResponseText().trim();
    // Any status other than 200 throws, including other 2xx codes. The message carries the status,
    // the URI and the trimmed response text.
    if (status != HttpStatus.OK.code) {
      String details = "status=" + status +
          "; uri=" + uri +
          "; response=" + response;

      throw new ControllerException(details);
    }

    // An empty reply parses as an empty object instead of failing.
    return JsonParser.parseString(response.isEmpty() ? "{}" : response);
  }


  public static final class ApiClientBuilder {
    @Nullable
    private String myHost;
    private int myPort;
    @Nullable
    private String myReverseProxyPath;
    private boolean myTrustAllSslCertificates;
    private int myConnectTimeoutMs;
    /**
     * Unset ints stay 0 and the boolean stays false; build passes them on unchanged.
     */
    private int myReadTimeoutMs;

    private ApiClientBuilder() {
    }

    @NotNull
    public ApiClientBuilder setHost(@Nullable String host) {
      myHost = host;
      return this;
    }

    @NotNull
    public ApiClientBuilder setPort(int port) {
      myPort = port;
      return this;
    }

    @NotNull
    public ApiClientBuilder setReverseProxyPath(@Nullable String reverseProxyPath) {
      myReverseProxyPath = reverseProxyPath;
      return this;
    }

    @NotNull
    public ApiClientBuilder setTrustAllSslCertificates(boolean trustAllSslCertificates) {
      myTrustAllSslCertificates = trustAllSslCertificates;
      return this;
    }

    @NotNull
    public ApiClientBuilder setConnectTimeoutMs(int timeoutMs) {
      myConnectTimeoutMs = timeoutMs;
      return this;
    }

    @NotNull
    public ApiClientBuilder setReadTimeoutMs(int timeoutMs) {
      myReadTimeoutMs = timeoutMs;
      return this;
    }

    @NotNull
    public ApiClient build() {
      // Host is the only required setting; if it is unset, build fails with a NullPointerException
      // carrying this message.
      Objects.requireNonNull(myHost, "Host is not specified");

      String reverseProxyPath = myReverseProxyPath != null ? myReverseProxyPath : "";
      // createUnresolved does no DNS lookup, so the host name is not resolved here. It throws
      // IllegalArgumentException for a port outside 0 to 65535.
      return new ApiClient(InetSocketAddress.createUnresolved(myHost, myPort),
          reverseProxyPath,
          myTrustAllSslCertificates,
          myConnectTimeoutMs,
          myReadTimeoutMs);
    }
  }

  // Serializes probe activity modes as lowercase JSON strings
  private static final class ProbeActivityModeAdapter extends TypeAdapter<ProbeActivityMode> {
    public void writeMode(@NotNull JsonWriter out, @NotNull ProbeActivityMode mode) throws IOException {
      String modeString;
      if (mode == ProbeActivityMode.OFF) {
        modeString = "off";
      } else if (mode == ProbeActivityMode.ON) {
        modeString = "on";
      } else if (mode == ProbeActivityMode.AUTO) {
        modeString = "auto";
      } else {
        // Any other enum constant is rejected rather than written.
        throw new RuntimeException("Unknown mode=" + mode);
      }

      Streams.write(new JsonPrimitive(modeString), out);
    }

    public ProbeActivityMode readMode(@NotNull JsonReader in) {
      // Reads one JSON value as a string; any text other than "off", "on" or "auto" throws.
      String mode = Streams.parse(in).getAsString();
      if ("off".equals(mode)) {
        return ProbeActivityMode.OFF;
      } else if ("on".equals(mode)) {
        return ProbeActivityMode.ON;
      } else if ("auto".equals(mode)) {
        return ProbeActivityMode.AUTO;
      }
      throw new RuntimeException("Unknown mode=" + mode);
    }

    @Override
    public ProbeActivityMode read(@NotNull JsonReader in) {
      return readMode(in);
    }

    @Override
    public void write(@NotNull JsonWriter out, @NotNull ProbeActivityMode value) throws IOException {
      writeMode(out, value);
    }
  }
}
