/*
 * Holds the agent state returned by Controller.getStatus, filled by Gson from the reply's JSON
 * keys. It carries the process id, the application name, the allocation recording settings and one
 * flag per profiling feature. Fields missing from the reply keep their initial values: false, 0 or
 * an empty name. The class offers only getters, so a Status cannot be changed through its methods
 * once decoded.
 */
package com.alvero.api.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public final class Status {
  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("pid")
  private int myPid;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("appName")
  private String myAppName = "";

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("allocationRecording")
  private boolean myAllocationRecording;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("allocationRecordingSettings")
  private AllocationRecordingSettings myAllocationRecordingSettings;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("asyncSamplingCpu")
  private boolean myAsyncSamplingCpu;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("asyncSamplingPeriodic")
  private boolean myAsyncSamplingPeriodic;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("callCounting")
  private boolean myCallCounting;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("cpuProfiling")
  private boolean myCpuProfiling;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("deadlockDetected")
  private boolean myDeadlockDetected;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("exceptionProfiling")
  private boolean myExceptionProfiling;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("monitorProfiling")
  private boolean myMonitorProfiling;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("sampling")
  private boolean mySampling;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("stackTelemetry")
  private boolean myStackTelemetry;

  /** @see Controller#getStatus() */
  @Expose
  @SerializedName("tracing")
  private boolean myTracing;

  /**
   * 0 when the reply had no pid field.
   */
  public int getPid() {
    return myPid;
  }

  @NotNull
  public String getAppName() {
    // Empty string when the reply had no appName field.
    return myAppName;
  }

  public boolean isAllocationRecording() {
    return myAllocationRecording;
  }

  @NotNull
  public AllocationRecordingSettings getAllocationRecordingSettings() {
    // Never returns null. When the reply had no settings, a fresh instance with all fields null is
    // returned but not stored, so each such call gives a new object and changes made to it are
    // lost.
    return myAllocationRecordingSettings != null ? myAllocationRecordingSettings : new AllocationRecordingSettings();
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

  public boolean isSampling() {
    return mySampling;
  }

  public boolean isStackTelemetry() {
    return myStackTelemetry;
  }

  public boolean isTracing() {
    return myTracing;
  }
}
