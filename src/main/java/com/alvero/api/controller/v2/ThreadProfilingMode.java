/*
 * Thread profiling modes, serialized by Gson as "full" and "states".
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.SerializedName;

public enum ThreadProfilingMode {
    @SerializedName("full") FULL,
    @SerializedName("states") STATES
}
