package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;

/** An error whose message is meant for the user. */
public class PresentableException extends RuntimeException {
  /**
   * The message is shown to the user as it is; no cause is kept.
   */
  public PresentableException(@NotNull String message) {
    super(message);
  }
}
