/*
 * Holds the allocation profiling options that Controller sends to start allocation recording and
 * that Status reads back from the agent's reply. Each of the four fields may be null, and a new
 * instance has all of them null. Setters return this, so options can be chained in one expression
 * before the object is passed on.
 */
package com.alvero.api.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of allocation profiling.
 */
public class AllocationRecordingSettings {
  @Expose
  @SerializedName("mode")
  @Nullable
  private AllocationRecordingMode myMode;

  @Expose
  @SerializedName("sizeLimit")
  @Nullable
  private Integer mySizeLimit;

  @Expose
  @SerializedName("recordEach")
  @Nullable
  private Integer myRecordEach;

  @Expose
  @SerializedName("heapSamplingInterval")
  @Nullable
  private Integer myHeapSamplingInterval;

  /** Get allocation recording mode of allocation profiling. */
  @Nullable
  public AllocationRecordingMode getMode() {
    return myMode;
  }

  /**
   * Null is accepted and clears the mode; no other check is made here.
   */
  @NotNull
  public AllocationRecordingSettings setMode(@Nullable AllocationRecordingMode mode) {
    myMode = mode;
    return this;
  }

  /** Get allocation size limit. */
  @Nullable
  public Integer getSizeLimit() {
    return mySizeLimit;
  }

  @NotNull
  public AllocationRecordingSettings setSizeLimit(@Nullable Integer sizeLimit) {
    mySizeLimit = sizeLimit;
    return this;
  }

  /** Get the "record each" value of allocation profiling. */
  @Nullable
  public Integer getRecordEach() {
    return myRecordEach;
  }

  @NotNull
  public AllocationRecordingSettings setRecordEach(@Nullable Integer recordEach) {
    myRecordEach = recordEach;
    return this;
  }

  /** Get heap sampling interval of allocation profiling. */
  @Nullable
  public Integer getHeapSamplingInterval() {
    return myHeapSamplingInterval;
  }

  @NotNull
  public AllocationRecordingSettings setHeapSamplingInterval(@Nullable Integer heapSamplingInterval) {
    // Only negative values are rejected; null and 0 pass. A call with -1 throws before the
    // assignment, so the old interval is kept.
    if (heapSamplingInterval != null && heapSamplingInterval < 0)
      throw new IllegalArgumentException("Heap sampling interval is negative: " + heapSamplingInterval);
    myHeapSamplingInterval = heapSamplingInterval;
    return this;
  }
}
