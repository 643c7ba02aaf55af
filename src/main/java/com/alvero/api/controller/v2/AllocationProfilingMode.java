/*
 * Allocation profiling modes held by AllocationProfilingSettings; Gson reads and writes each
 * constant by its camel-case name.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.SerializedName;

public enum AllocationProfilingMode {
    @SerializedName("counting") COUNTING,
    @SerializedName("exactStacks") EXACT_STACKS,
    @SerializedName("sampledStacks") SAMPLED_STACKS,
    @SerializedName("heapSampling") HEAP_SAMPLING;
}
