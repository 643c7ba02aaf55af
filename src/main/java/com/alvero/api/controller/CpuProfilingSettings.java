package com.alvero.api.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single settings string passed to the agent under "settings".
 */
public class CpuProfilingSettings {
  @Expose
  @SerializedName("settings")
  @Nullable
  private String mySettings;

  /** Settings string of CPU profiling, sent to the agent as is. */
  @Nullable
  public String getSettings() {
    return mySettings;
  }

  /**
   * Returns this for chaining; null is accepted and stored.
   */
  @NotNull
  public CpuProfilingSettings setSettings(@Nullable String settings) {
    mySettings = settings;
    return this;
  }
}
