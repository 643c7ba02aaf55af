/*
 * Maps each probe activity mode to a fixed integer code, and looks a code back up by scanning all
 * constants, returning null for an unknown code.
 */
package com.alvero.api;

import org.jetbrains.annotations.Nullable;

public enum ProbeActivityMode {
  OFF(0),
  ON(1),
  AUTO(2)
  ;

  public static final int[] ALL = {OFF.myValue, ON.myValue, AUTO.myValue};

  public final int myValue;

  ProbeActivityMode(int i) {
    myValue = i;
  }

  @Nullable
  public static ProbeActivityMode findByValue(int v) {
    for (ProbeActivityMode val : ProbeActivityMode.values()) {
      if (val.myValue == v) {
        return val;
      }
    }
    return null;
  }
}
