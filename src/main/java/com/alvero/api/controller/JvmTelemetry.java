/*
 * Reply shape of getJvmTelemetry, filled by Gson; it exposes only the totalHeapSize value through
 * a getter.
 */
package com.alvero.api.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JvmTelemetry {
  /** Total heap size */
  @Expose
  @SerializedName("totalHeapSize")
  private long myTotalHeapSize;

  public long getTotalHeapSize() {
    return myTotalHeapSize;
  }
}
