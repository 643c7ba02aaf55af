/*
 * Holds the optional description that Controller.advanceGeneration passes to the transport as the
 * parameter of the "advanceGeneration" call; null is allowed.
 */
package com.alvero.api.controller.v2;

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
