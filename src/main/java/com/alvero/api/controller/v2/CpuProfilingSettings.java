/*
 * Wraps one optional settings string that Controller passes unchanged to the agent when starting
 * sampling, tracing or either kind of async sampling.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CpuProfilingSettings {
    @Expose
    @SerializedName("settings")
    @Nullable
    private String mySettings;

    /**
     * Gets settings.
     *
     * @return null if not specified
     */
    @Nullable
    public String getSettings() {
        return mySettings;
    }

    /**
     * Sets settings.
     */
    @NotNull
    public CpuProfilingSettings setSettings(@Nullable String settings) {
        mySettings = settings;
        // Returning this lets the setter be chained into the call, e.g. startSampling(new
        // CpuProfilingSettings().setSettings(s)).
        return this;
    }
}
