/*
 * Carries the optional description that Controller sends as the advanceGeneration request
 * parameter, under the JSON key description.
 */
package com.alvero.api.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public class AdvanceGenerationParam {
  @Expose
  @SerializedName("description")
  @Nullable
  private final String myDescription;

  public AdvanceGenerationParam(@Nullable String description) {
    myDescription = description;
  }
}
