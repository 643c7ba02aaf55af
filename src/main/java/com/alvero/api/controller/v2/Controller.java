package com.alvero.api.controller.v2;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.al.c.b;
import com.alvero.api.ProbeActivityMode;
import com.alvero.f.a.a;
import com.alvero.f.o;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AlveRo Controller API client. Do not create an instance of this class,
 * use {@linkplain #newBuilder()} instead.
 */
public final class Controller {
    /**
     * Every request goes through this transport, which is built in Builder.build() and fixed for
     * the life of the controller.
     */
    @NotNull
    private final a myTransport;

    /**
     * @return new builder to create an instance of this class.
     */
    @NotNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private Controller(@NotNull a transport) {
        myTransport = transport;
    }

    /**
     * A null description is still wrapped and sent; the field simply carries null.
     */
    public void advanceGeneration(@Nullable String description) throws IOException {
        myTransport.a("advanceGeneration", new AdvanceGenerationParam(description));
    }

    /**
     * @throws IOException
     */
    @NotNull
    public String capturePerformanceSnapshot() throws IOException {
        // A null parameter means the method is called with no body.
        JsonElement result = myTransport.a("capturePerformanceSnapshot", null);
        // The reply is decoded into CaptureSnapshotResult, so the returned value is the agent's
        // "path" field, or "" if the reply lacks it.
        return a.wU.fromJson(result, CaptureSnapshotResult.class).myPath;
    }

    /**
     * @throws IOException
     */
    @NotNull
    public String captureMemorySnapshot() throws IOException {
        JsonElement result = myTransport.a("captureMemorySnapshot", null);
        return a.wU.fromJson(result, CaptureSnapshotResult.class).myPath;
    }

    /**
     * @throws IOException
     */
    @NotNull
    public String captureHprofSnapshot() throws IOException {
        JsonElement result = myTransport.a("captureHprofSnapshot", null);
        return a.wU.fromJson(result, CaptureSnapshotResult.class).myPath;
    }

    @NotNull
    public InetSocketAddress getAddress() {
        // The address comes from the transport, so it reflects the resolved host and port,
        // including the agent address picked when the port was negative.
        return myTransport.getAddress();
    }

    /**
     * @throws IOException
     */
    public void forceGc() throws IOException {
        myTransport.a("forceGc", null);
    }

    /**
     * @throws IOException
     */
    @NotNull
    public JvmTelemetry getJvmTelemetry() throws IOException {
        JsonElement result = myTransport.a("getJvmTelemetry", null);
        return a.wU.fromJson(result, JvmTelemetry.class);
    }

    /**
     * @throws IOException
     */
    @NotNull
    public Status getStatus() throws IOException {
        JsonElement result = myTransport.a("getStatus", null);
        return a.wU.fromJson(result, Status.class);
    }

    /**
     * @throws IOException
     */
    @NotNull
    public TotalCreatedObjects getTotalCreatedObjects() throws IOException {
        JsonElement result = myTransport.a("getTotalCreatedObjects", null);
        return a.wU.fromJson(result, TotalCreatedObjects.class);
    }

    /**
     * @throws IOException
     */
    @NotNull
    public Map<? extends String, ? extends ProbeActivityMode> getProbeActivityModes() throws IOException {
        JsonElement result = myTransport.a("getProbeActivityModes", null);
        // The map decoding helper may return null, so the NotNull return type depends on the agent
        // always sending a map.
        return b.a(a.wU, result, String.class, ProbeActivityMode.class);
    }

    /**
     * @throws IOException
     */
    public void setProbeActivityModes(@NotNull Map<? extends String, ? extends ProbeActivityMode> probeActivityMap) throws IOException {
        myTransport.a("setProbeActivityModes", probeActivityMap);
    }

    /**
     * @throws IOException
     */
    @NotNull
    public String getTriggers() throws IOException {
        JsonElement result = myTransport.a("getTriggers", null);
        // Unlike the capture results, GetTriggersResult has no default value, so a reply without
        // "triggers" may yield null despite the NotNull return type.
        return a.wU.fromJson(result, GetTriggersResult.class).myTriggers;
    }

    /**
     * @param triggers must not be null
     * @throws IOException
     */
    public void setTriggers(@NotNull String triggers, boolean add) throws IOException {
        // The add flag goes out as "append"; false sends the given triggers without asking the
        // agent to append them.
        SetTriggersParams params = new SetTriggersParams(triggers, add);
        myTransport.a("setTriggers", params);
    }

    /**
     * @throws IOException
     */
    public void resetAllocationProfiling() throws IOException {
        myTransport.a("resetAllocationProfiling", null);
    }

    /**
     * @throws IOException
     */
    public void resetCpuProfiling() throws IOException {
        myTransport.a("resetCpuProfiling", null);
    }

    /**
     * @param tables must not be null
     * @throws IOException
     */
    public void clearEventTables(@NotNull List<? extends String> tables) throws IOException {
        ClearEventTables params = new ClearEventTables();
        // The caller's list is put in the request as it is, replacing the empty default.
        params.myTables = tables;
        myTransport.a("clearEventTables", params);
    }

    /**
     * @throws IOException
     */
    public void resetExceptionProfiling() throws IOException {
        myTransport.a("resetExceptionProfiling", null);
    }

    /**
     * @throws IOException
     */
    public void resetMonitorProfiling() throws IOException {
        myTransport.a("resetMonitorProfiling", null);
    }

    /**
     * @param settings must not be null
     * @throws IOException
     */
    public void startAllocationProfiling(@NotNull AllocationProfilingSettings settings) throws IOException {
        myTransport.a("startAllocationProfiling", settings);
    }

    /**
     * @param settings must not be null
     * @throws IOException
     */
    public void startAsyncSamplingCpu(@NotNull CpuProfilingSettings settings) throws IOException {
        myTransport.a("startAsyncSamplingCpu", settings);
    }

    /**
     * @param settings must not be null
     * @throws IOException
     */
    public void startAsyncSamplingPeriodic(@NotNull CpuProfilingSettings settings) throws IOException {
        myTransport.a("startAsyncSamplingPeriodic", settings);
    }

    /**
     * @throws IOException
     */
    public void stopAllocationProfiling() throws IOException {
        myTransport.a("stopAllocationProfiling", null);
    }

    /**
     * @throws IOException
     */
    public void startCallCounting() throws IOException {
        myTransport.a("startCallCounting", null);
    }

    /**
     * @throws IOException
     */
    public void startExceptionProfiling() throws IOException {
        myTransport.a("startExceptionProfiling", null);
    }

    /**
     * @throws IOException
     */
    public void stopExceptionProfiling() throws IOException {
        myTransport.a("stopExceptionProfiling", null);
    }

    /**
     * @throws IOException
     */
    public void startMonitorProfiling() throws IOException {
        myTransport.a("startMonitorProfiling", null);
    }

    /**
     * @throws IOException
     */
    public void stopMonitorProfiling() throws IOException {
        myTransport.a("stopMonitorProfiling", null);
    }

    /**
     * @param settings must not be null
     * @throws IOException
     */
    public void startSampling(@NotNull CpuProfilingSettings settings) throws IOException {
        myTransport.a("startSampling", settings);
    }

    /**
     * @throws IOException
     */
    public void startThreadProfiling(@NotNull ThreadProfilingSettings settings) throws IOException {
        myTransport.a("startThreadProfiling", settings);
    }

    /**
     * @throws IOException
     */
    public void stopThreadProfiling() throws IOException {
        myTransport.a("stopThreadProfiling", null);
    }

    /**
     * @throws IOException
     */
    public void resetThreadProfiling() throws IOException {
        myTransport.a("resetThreadProfiling", null);
    }

    /**
     * @throws IOException
     */
    public void startTelemetry() throws IOException {
        myTransport.a("startTelemetry", null);
    }

    /**
     * @throws IOException
     */
    public void stopTelemetry() throws IOException {
        myTransport.a("stopTelemetry", null);
    }

    /**
     * @throws IOException
     */
    public void resetTelemetry() throws IOException {
        myTransport.a("resetTelemetry", null);
    }

    /**
     * @param settings must not be null
     * @throws IOException
     */
    public void startTracing(@NotNull CpuProfilingSettings settings) throws IOException {
        myTransport.a("startTracing", settings);
    }

    /**
     * @throws IOException
     */
    public void stopCpuProfiling() throws IOException {
        myTransport.a("stopCpuProfiling", null);
    }

    /**
     * Request body for clearEventTables; the empty-list default keeps the field non-null if it is
     * never set.
     */
    private static final class ClearEventTables {
        @Expose
        @SerializedName("tables")
        @NotNull
        List<? extends String> myTables = Collections.emptyList();
    }

    /**
     * Reply shape for getTriggers; Gson fills the final field when reading JSON.
     */
    private static final class GetTriggersResult {
        public GetTriggersResult(@NotNull String triggers) {
            myTriggers = triggers;
        }

        @Expose
        @SerializedName("triggers")
        @NotNull
        public final String myTriggers;
    }

    private static final class SetTriggersParams {
        public SetTriggersParams(@NotNull String triggers, boolean append) {
            myTriggers = triggers;
            myAppend = append;
        }

        @Expose
        @SerializedName("triggers")
        @NotNull
        public final String myTriggers;

        @Expose
        @SerializedName("append")
        public final boolean myAppend;
    }

    /**
     * Shared reply shape for the three snapshot captures; the "" default stands when the reply has
     * no path.
     */
    private static final class CaptureSnapshotResult {
        @Expose
        @SerializedName("path")
        @NotNull
        public String myPath = "";
    }

    /**
     * Controller instance builder.
     *
     * @see #newBuilder()
     */
    public static final class Builder {
        @Nullable
        private String myHost;
        private int myPort;
        /**
         * Certificates are checked unless the caller explicitly opts out.
         */
        private boolean myTrustAllSslCertificates = false;
        @Nullable
        private String myReverseProxyPath;
        /**
         * Zero is passed on to the transport as is; only getAgentAddress swaps it for a 30000 ms
         * default.
         */
        private int myConnectTimeoutMs;
        private int myReadTimeoutMs;

        private Builder() {
        }

        /**
         * Makes the controller connect to the agent controller host and port.
         */
        public Builder self() {
            // Any negative port makes build() look up the agent controller address, which also
            // replaces the host.
            return port(-1);
        }

        /**
         * @param host host to connect to
         * @return this builder instance for proceeding configuration
         */
        public @NotNull Builder host(@NotNull String host) {
            myHost = host;
            return this;
        }

        /**
         * Sets port to connect to.
         * <p>
         * If port is negative, then host and port are set to agent controller host and port
         *
         * @param port port to connect to
         * @return this builder instance for proceeding configuration
         */
        public @NotNull Builder port(int port) {
            myPort = port;
            return this;
        }

        /**
         * Sets path part to be used for building API URLs. Used when agent is behind reverse HTTP proxy.
         *
         * @param path path part
         * @return this builder instance
         */
        public @NotNull Builder reverseProxyPath(@Nullable String path) {
            myReverseProxyPath = path;
            return this;
        }

        /**
         * Sets connection timeout in milliseconds.
         *
         * @param connectTimeoutMs connection timeout in milliseconds
         * @return this builder instance
         */
        public @NotNull Builder connectTimeout(int connectTimeoutMs) {
            myConnectTimeoutMs = connectTimeoutMs;
            return this;
        }

        /**
         * Sets read timeout in milliseconds.
         *
         * @param readTimeoutMs read timeout in milliseconds
         * @return this builder instance
         */
        public @NotNull Builder readTimeout(int readTimeoutMs) {
            myReadTimeoutMs = readTimeoutMs;
            return this;
        }

        /**
         * Tells client to trust all SSL certificates.
         *
         * @param trustAllSslCertificates whether all SSL certificates should be trusted
         * @return this builder instance
         */
        public @NotNull Builder trustAllSslCertificates(boolean trustAllSslCertificates) {
            myTrustAllSslCertificates = trustAllSslCertificates;
            return this;
        }

        @NotNull
        private InetSocketAddress getAgentAddress() {
            // Non-positive values fall back to 30 seconds for this lookup only; the stored timeout
            // stays as set.
            int timeoutMs = myConnectTimeoutMs > 0 ? myConnectTimeoutMs : 30000;

            return o.t(timeoutMs);
        }

        /**
         * Creates controller instance using builder.
         * If port is negative, then agent controller address would be used.
         *
         * @return controller instance
         */
        public @NotNull Controller build() {
            // The lookup must come before the range check, since -1 would otherwise be rejected;
            // it overwrites any host set earlier.
            if (myPort < 0) {
                InetSocketAddress address = getAgentAddress();
                myPort = address.getPort();
                myHost = address.getHostString();
            }

            // Also catches the default port 0 when neither port() nor self() was called; valid
            // ports are 1 to 65535.
            if (myPort < 1 || myPort > 65535) {
                throw new IllegalArgumentException("Port out of range:" + myPort);
            }

            // "v2" is the API version passed to the transport builder, matching this package.
            a transport = a.jU()
                    .ar(myHost)
                    .v(myPort)
                    .as("v2")
                    .at(myReverseProxyPath)
                    .h(myTrustAllSslCertificates)
                    .w(myConnectTimeoutMs)
                    .x(myReadTimeoutMs)
                    .jX();

            return new Controller(transport);
        }
    }
}
