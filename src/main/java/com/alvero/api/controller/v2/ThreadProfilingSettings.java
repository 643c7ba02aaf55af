/*
 * Carries the optional thread profiling mode that Controller.startThreadProfiling sends to the
 * agent; a new instance starts with no mode set.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThreadProfilingSettings {
    @Expose
    @SerializedName("mode")
    @Nullable
    private ThreadProfilingMode myMode;

    /**
     * @return null if not specified
     */
    @Nullable
    public ThreadProfilingMode getMode() {
        return myMode;
    }

    /**
     * @param mode null if not specified
     */
    @NotNull
    public ThreadProfilingSettings setMode(@Nullable ThreadProfilingMode mode) {
        myMode = mode;
        // Returning this lets the setter be chained inline, e.g. new
        // ThreadProfilingSettings().setMode(ThreadProfilingMode.STATES).
        return this;
    }
}
