package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * Agent status
 */
public final class Status {
    /**
     * Profiled process id
     */
    @Expose
    @SerializedName("pid")
    private int myPid;
    /**
     * Profiled application name
     */
    @Expose
    @SerializedName("appName")
    private String myAppName = "";
    /**
     * Whether allocation profiling is running
     */
    @Expose
    @SerializedName("allocationProfiling")
    private boolean myAllocationProfiling;
    /**
     * Current allocation profiling settings
     */
    @Expose
    @SerializedName("allocationProfilingSettings")
    private AllocationProfilingSettings myAllocationProfilingSettings;
    /**
     * Whether CPU asynchronous sampling is running
     */
    @Expose
    @SerializedName("asyncSamplingCpu")
    private boolean myAsyncSamplingCpu;
    /**
     * Whether periodic asynchronous sampling is running
     */
    @Expose
    @SerializedName("asyncSamplingPeriodic")
    private boolean myAsyncSamplingPeriodic;
    /**
     * Whether call counting is running
     */
    @Expose
    @SerializedName("callCounting")
    private boolean myCallCounting;
    /**
     * Whether CPU profiling is running
     */
    @Expose
    @SerializedName("cpuProfiling")
    private boolean myCpuProfiling;
    /**
     * Whether a deadlock was detected
     */
    @Expose
    @SerializedName("deadlockDetected")
    private boolean myDeadlockDetected;
    /**
     * Whether exception profiling is running
     */
    @Expose
    @SerializedName("exceptionProfiling")
    private boolean myExceptionProfiling;
    /**
     * Whether monitor profiling is running
     */
    @Expose
    @SerializedName("monitorProfiling")
    private boolean myMonitorProfiling;
    /**
     * Whether thread profiling is running
     */
    @Expose
    @SerializedName("threadProfiling")
    private boolean myThreadProfiling;
    /**
     * Whether sampling is running
     */
    @Expose
    @SerializedName("sampling")
    private boolean mySampling;
    /**
     * Whether telemetry is running
     */
    @Expose
    @SerializedName("telemetry")
    private boolean myTelemetry;
    /**
     * Whether tracing is running
     */
    @Expose
    @SerializedName("tracing")
    private boolean myTracing;

    /**
     * Gson fills Status from the getStatus reply; fields absent from the JSON keep their Java
     * defaults, so false or 0 can also mean not reported.
     */
    public int getPid() {
        return myPid;
    }

    @NotNull
    public String getAppName() {
        return myAppName;
    }

    public boolean isAllocationProfiling() {
        return myAllocationProfiling;
    }

    /**
     * Has no default value, so it is null if the reply lacks it, despite the NotNull annotation.
     */
    @NotNull
    public AllocationProfilingSettings getAllocationProfilingSettings() {
        return myAllocationProfilingSettings;
    }

    public boolean isAsyncSamplingCpu() {
        return myAsyncSamplingCpu;
    }

    public boolean isAsyncSamplingPeriodic() {
        return myAsyncSamplingPeriodic;
    }

    public boolean isCallCounting() {
        return myCallCounting;
    }

    public boolean isCpuProfiling() {
        return myCpuProfiling;
    }

    public boolean isDeadlockDetected() {
        return myDeadlockDetected;
    }

    public boolean isExceptionProfiling() {
        return myExceptionProfiling;
    }

    public boolean isMonitorProfiling() {
        return myMonitorProfiling;
    }

    public boolean isThreadProfiling() {
        return myThreadProfiling;
    }

    public boolean isSampling() {
        return mySampling;
    }

    public boolean isTelemetry() {
        return myTelemetry;
    }

    public boolean isTracing() {
        return myTracing;
    }
}
