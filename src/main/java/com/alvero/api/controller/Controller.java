/*
 * Wraps an ApiClient so that each agent command becomes one Java method. Each method passes a
 * command name and an optional parameter object to ApiClient.request, and commands without
 * parameters pass null. Where a result is expected, the returned JSON is decoded with the shared
 * ApiClient.gson into a result class. A Controller is made only through Builder.build, which
 * resolves the host and port, checks the port range and builds the transport. The private nested
 * classes define the JSON shapes of parameters and results that have no public type.
 */
package com.alvero.api.controller;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.util.json.JsonMaps;
import com.alvero.api.ProbeActivityMode;
import com.alvero.controller.client.ApiClient;
import com.alvero.controller.AgentLocator;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client of the profiler agent's control API.
 */
public final class Controller {
  /**
   * Every command goes through this transport, which is fixed when the controller is built.
   */
  @NotNull
  private final ApiClient myTransport;

  /**
   * The builder starts with port 0, so build() throws unless port() or self() is called first.
   */
  @NotNull
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Private so that instances come only from Builder.build, which checks the port before creating
   * the transport.
   */
  private Controller(@NotNull ApiClient transport) {
    myTransport = transport;
  }

  /** Advance the object generation, with an optional description. */
  public void advanceGeneration(@Nullable String description) {
    // The description is wrapped in AdvanceGenerationParam, so it is sent under the description
    // key.
    myTransport.request("advanceGeneration", new AdvanceGenerationParam(description));
  }

  /** Capture a performance snapshot and return its path. */
  @NotNull
  public String capturePerformanceSnapshot() {
    JsonElement result = myTransport.request("capturePerformanceSnapshot", null);
    // CaptureSnapshotResult's path starts as "", so a reply without a path field yields "" rather
    // than null.
    return ApiClient.gson.fromJson(result, CaptureSnapshotResult.class).myPath;
  }

  /** Capture memory snapshot and return its path. */
  @NotNull
  public String captureMemorySnapshot() {
    JsonElement result = myTransport.request("captureMemorySnapshot", null);
    // Decoded the same way as in capturePerformanceSnapshot.
    return ApiClient.gson.fromJson(result, CaptureSnapshotResult.class).myPath;
  }

  /** Capture HPROF snapshot and return its path */
  @NotNull
  public String captureHprofSnapshot() {
    JsonElement result = myTransport.request("captureHprofSnapshot", null);
    return ApiClient.gson.fromJson(result, CaptureSnapshotResult.class).myPath;
  }

  /** Get the address of the agent this controller talks to */
  @NotNull
  public InetSocketAddress getAddress() {
    // Answered from the transport itself; no request is sent.
    return myTransport.getAddress();
  }

  /** Trigger GC */
  public void forceGc() {
    myTransport.request("forceGc", null);
  }

  /** Get JVM Telemetry */
  @NotNull
  public JvmTelemetry getJvmTelemetry() {
    JsonElement result = myTransport.request("getJvmTelemetry", null);
    // Fields missing from the reply keep Java defaults; for example, the total heap size reads as
    // 0.
    return ApiClient.gson.fromJson(result, JvmTelemetry.class);
  }

  /** Get agent status */
  @NotNull
  public Status getStatus() {
    JsonElement result = myTransport.request("getStatus", null);
    return ApiClient.gson.fromJson(result, Status.class);
  }

  /** Return total count of created objects and their total size. */
  @NotNull
  public TotalCreatedObjects getTotalCreatedObjects() {
    JsonElement result = myTransport.request("getTotalCreatedObjects", null);
    return ApiClient.gson.fromJson(result, TotalCreatedObjects.class);
  }

  /** Get activity modes of Probes. */
  @NotNull
  public Map<? extends String, ? extends ProbeActivityMode> getProbeActivityModes() {
    JsonElement result = myTransport.request("getProbeActivityModes", null);
    // Decodes the reply into a map keyed by probe name with ProbeActivityMode values, using the
    // shared Gson instance.
    return JsonMaps.readMap(ApiClient.gson, result, String.class, ProbeActivityMode.class);
  }

  /** Set Probes' activity modes. */
  public void setProbeActivityModes(@NotNull Map<? extends String, ? extends ProbeActivityMode> modes) {
    // The map itself is the request parameter, so its keys become the JSON field names.
    myTransport.request("setProbeActivityModes", modes);
  }

  /** Return configured triggers */
  @NotNull
  public String getTriggers() {
    JsonElement result = myTransport.request("getTriggers", null);
    // Only the triggers string is taken from the reply; the wrapper object is dropped.
    return ApiClient.gson.fromJson(result, GetTriggersResult.class).myTriggers;
  }

  /** Set triggers, optionally appending them */
  public void setTriggers(@NotNull String triggers, boolean append) {
    // The text and the append flag are bundled into one object so that both go in a single
    // request.
    final SetTriggersParams params = new SetTriggersParams(triggers, append);
    myTransport.request("setTriggers", params);
  }

  /** Clear allocation data */
  public void clearAllocationData() {
    myTransport.request("clearAllocationData", null);
  }

  /** Clear charts */
  public void clearCharts() {
    myTransport.request("clearCharts", null);
  }

  /** Clear CPU data */
  public void clearCpuData() {
    myTransport.request("clearCpuData", null);
  }

  /** Clear event tables data */
  public void clearEventTables(@NotNull List<? extends String> tables) {
    ClearEventTables params = new ClearEventTables();
    // Replaces the empty default list, so the request carries exactly the caller's table names.
    params.myTables = tables;
    myTransport.request("clearEventTables", params);
  }

  /** Clear exceptions information */
  public void clearExceptions() {
    myTransport.request("clearExceptions", null);
  }

  /** Clear monitor data */
  public void clearMonitorData() {
    myTransport.request("clearMonitorData", null);
  }

  /** Start recording allocations. */
  public void startAllocationRecording(@NotNull AllocationRecordingSettings settings) {
    // The settings object is the request body itself; the CPU start methods below do the same with
    // CpuProfilingSettings.
    myTransport.request("startAllocationRecording", settings);
  }

  /** Start async CPU sampling. */
  public void startAsyncSamplingCpu(@NotNull CpuProfilingSettings cpuSettings) {
    myTransport.request("startAsyncSamplingCpu", cpuSettings);
  }

  /** Start periodic async sampling */
  public void startAsyncSamplingPeriodic(@NotNull CpuProfilingSettings cpuSettings) {
    myTransport.request("startAsyncSamplingPeriodic", cpuSettings);
  }

  /** Stops allocation recording */
  public void stopAllocationRecording() {
    myTransport.request("stopAllocationRecording", null);
  }

  /** Starts call counting */
  public void startCallCounting() {
    myTransport.request("startCallCounting", null);
  }

  /** Start exceptions profiling. */
  public void startExceptionProfiling() {
    myTransport.request("startExceptionProfiling", null);
  }

  public void stopExceptionProfiling() {
    myTransport.request("stopExceptionProfiling", null);
  }

  /** Starts monitor profiling */
  public void startMonitorProfiling() {
    myTransport.request("startMonitorProfiling", null);
  }

  /** Stops monitor profiling */
  public void stopMonitorProfiling() {
    myTransport.request("stopMonitorProfiling", null);
  }

  /** Start sampling. */
  public void startSampling(@NotNull CpuProfilingSettings cpuSettings) {
    myTransport.request("startSampling", cpuSettings);
  }

  /** Start stack telemetry profiling */
  public void startStackTelemetry() {
    myTransport.request("startStackTelemetry", null);
  }

  public void stopStackTelemetry() {
    myTransport.request("stopStackTelemetry", null);
  }

  /** Start tracing. */
  public void startTracing(@NotNull CpuProfilingSettings cpuSettings) {
    myTransport.request("startTracing", cpuSettings);
  }

  /** Stops CPU profiling. */
  public void stopCpuProfiling() {
    myTransport.request("stopCpuProfiling", null);
  }

  /**
   * Collects connection options; every setter returns this for chaining. Timeouts that are never
   * set stay 0 and are passed to ApiClient as they are.
   */
  public static final class Builder {
    @Nullable
    private String myHost;
    /**
     * 0 until set. A negative value makes build() look up the agent's address, and any final value
     * outside 1 to 65535 is rejected.
     */
    private int myPort;

    @Nullable
    private String myReverseProxyPath;
    private boolean myTrustAllSslCertificates;

    /**
     * Also used for agent lookup, which waits at least 30000 ms or this value if it is larger.
     */
    private int myConnectTimeoutMs;
    private int myReadTimeoutMs;

    private Builder() {}

    /**
     * A host set earlier is replaced in build() by the host that the lookup finds.
     */
    public Builder self() {
      // A negative port makes build() look up the agent's own address
      port(-1);
      return this;
    }

    @NotNull
    public Builder host(@NotNull String host) {
      myHost = host;
      return this;
    }

    @NotNull
    public Builder port(int port) {
      myPort = port;
      return this;
    }

    @NotNull
    public Builder reverseProxyPath(@Nullable String reverseProxyPath) {
      myReverseProxyPath = reverseProxyPath;
      return this;
    }

    @NotNull
    public Builder connectTimeout(int timeoutMs) {
      myConnectTimeoutMs = timeoutMs;
      return this;
    }

    @NotNull
    public Builder readTimeout(int timeoutMs) {
      myReadTimeoutMs = timeoutMs;
      return this;
    }

    @NotNull
    public Builder trustAllSslCertificates(boolean trustAll) {
      myTrustAllSslCertificates = trustAll;
      return this;
    }

    @NotNull
    private InetSocketAddress getAgentAddress() {
      // Floors the wait at 30 seconds: a connect timeout of 5000 gives 30000, while 60000 stays
      // 60000.
      return AgentLocator.findAgentAddress(Math.max(30_000, myConnectTimeoutMs));
    }

    @NotNull
    public Controller build() {
      // Lookup runs only for a negative port and overwrites both port and host, so the range check
      // below also applies to the port it finds.
      if (myPort < 0) {
        InetSocketAddress addr = getAgentAddress();
        myPort = addr.getPort();
        myHost = addr.getHostString();
      }
      // For example, the default port 0 and a port of 70000 both throw here, while 8080 passes.
      if (myPort < 1 || myPort > 65535) {
        throw new IllegalArgumentException("Port out of range:" + myPort);
      }

      // Every builder value, including a null host or reverse proxy path, is handed to ApiClient
      // unchanged.
      ApiClient transport = ApiClient.builder()
          .setHost(myHost)
          .setPort(myPort)
          .setReverseProxyPath(myReverseProxyPath)
          .setTrustAllSslCertificates(myTrustAllSslCertificates)
          .setConnectTimeoutMs(myConnectTimeoutMs)
          .setReadTimeoutMs(myReadTimeoutMs)
          .build();

      return new Controller(transport);
    }
  }

  /**
   * Request shape of clearEventTables, holding a list of table names under tables.
   */
  private static final class ClearEventTables {
    @Expose
    @SerializedName("tables")
    @NotNull
    List<? extends String> myTables = Collections.emptyList();

    public ClearEventTables() {}
  }

  /**
   * Reply shape of getTriggers; only the triggers string is read.
   */
  private static final class GetTriggersResult {
    @Expose
    @SerializedName("triggers")
    @NotNull
    public final String myTriggers;

    public GetTriggersResult(@NotNull String triggers) {
      myTriggers = triggers;
    }
  }

  /**
   * Request shape of setTriggers: the trigger text plus the append flag.
   */
  private static final class SetTriggersParams {
    @Expose
    @SerializedName("triggers")
    @NotNull
    public final String myTriggers;

    @Expose
    @SerializedName("append")
    public final boolean myAppend;

    public SetTriggersParams(@NotNull String triggers, boolean append) {
      myTriggers = triggers;
      myAppend = append;
    }
  }

  /**
   * Reply shape of the three snapshot commands; path starts as "", so a reply without it still
   * yields a non-null string.
   */
  private static final class CaptureSnapshotResult {
    @Expose
    @SerializedName("path")
    @NotNull
    public String myPath = "";

    public CaptureSnapshotResult() {}
  }
}
