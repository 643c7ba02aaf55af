/*
 * Unchecked exception type that takes only a message, with no cause.
 */
package com.alvero.api.controller;

import org.jetbrains.annotations.NotNull;

public class ControllerException extends RuntimeException {
  public ControllerException(@NotNull String message) {
    super(message);
  }
}
