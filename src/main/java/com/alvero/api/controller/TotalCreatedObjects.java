/*
 * Reply shape of getTotalCreatedObjects: the count of created objects and their total size, each 0
 * if missing from the reply.
 */
package com.alvero.api.controller;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TotalCreatedObjects {
  @Expose
  @SerializedName("count")
  private long myCount;

  @Expose
  @SerializedName("size")
  private long mySize;

  public long getCount() {
    return myCount;
  }

  public long getSize() {
    return mySize;
  }
}
