/*
 * Names the allocation recording modes, each tied to the JSON string Gson uses when writing or
 * reading it.
 */
package com.alvero.api.controller;

import com.google.gson.annotations.SerializedName;

/**
 * Recording modes of allocation profiling.
 */
public enum AllocationRecordingMode {
  @SerializedName("counting")
  COUNTING,
  @SerializedName("exactStacks")
  EXACT_STACKS,
  @SerializedName("sampledStacks")
  SAMPLED_STACKS,
  @SerializedName("heapSampling")
  HEAP_SAMPLING
}
