package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable request body for startAllocationProfiling, also read back in Status. Each field is
 * nullable so that an unset value is left out of the JSON.
 */
public class AllocationProfilingSettings {
    /**
     * Null means not specified; the agent then picks the mode.
     */
    @Expose
    @SerializedName("mode")
    @Nullable
    private AllocationProfilingMode myMode;

    /**
     * Unlike the heap sampling interval, no range check is done here; the value is sent unchanged.
     */
    @Expose
    @SerializedName("sizeLimit")
    @Nullable
    private Integer mySizeLimit;

    /**
     * For example, 10 asks to record each 10th allocation. Zero and negative values are not
     * rejected on this side.
     */
    @Expose
    @SerializedName("recordEach")
    @Nullable
    private Integer myRecordEach;

    @Expose
    @SerializedName("heapSamplingInterval")
    @Nullable
    private Integer myHeapSamplingInterval;

    /**
     * Gets allocation profiling mode.
     *
     * @return null if not specified
     */
    @Nullable
    public AllocationProfilingMode getMode() {
        return myMode;
    }

    /**
     * Sets allocation profiling mode.
     *
     * @param mode null if not specified
     */
    @NotNull
    public AllocationProfilingSettings setMode(@Nullable AllocationProfilingMode mode) {
        myMode = mode;
        return this;
    }

    /**
     * Gets maximum object size for allocation recording.
     * Bigger objects will not be recorded.
     *
     * @return null if not specified
     */
    @Nullable
    public Integer getSizeLimit() {
        return mySizeLimit;
    }

    /**
     * Sets maximum object size for allocation recording.
     * Bigger objects will not be recorded.
     *
     * @param sizeLimit null if not specified
     */
    @NotNull
    public AllocationProfilingSettings setSizeLimit(@Nullable Integer sizeLimit) {
        mySizeLimit = sizeLimit;
        return this;
    }

    /**
     * Gets recording interval of allocation recording.
     * I. e. record each N-th allocation.
     *
     * @return null if not specified
     */
    @Nullable
    public Integer getRecordEach() {
        return myRecordEach;
    }

    /**
     * @param recordEach null if not specified
     * @see #getRecordEach()
     */
    @NotNull
    public AllocationProfilingSettings setRecordEach(@Nullable Integer recordEach) {
        myRecordEach = recordEach;
        return this;
    }

    /**
     * Gets heap sampling interval.
     *
     * @return null if not specified
     */
    @Nullable
    public Integer getHeapSamplingInterval() {
        return myHeapSamplingInterval;
    }

    /**
     * @param heapSamplingInterval null if not specified
     * @see #getHeapSamplingInterval()
     */
    @NotNull
    public AllocationProfilingSettings setHeapSamplingInterval(@Nullable Integer heapSamplingInterval) {
        // Only negative values are rejected; zero and null are accepted, and null clears the
        // setting. The check runs before the assignment so a failed call leaves the old value in
        // place.
        if (heapSamplingInterval != null && heapSamplingInterval < 0)
            throw new IllegalArgumentException("Heap sampling interval is negative: " + heapSamplingInterval);
        myHeapSamplingInterval = heapSamplingInterval;
        return this;
    }
}
