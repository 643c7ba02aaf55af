package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Strings {
  private Strings() {}

  /** The value, unless it is null or empty. */
  @NotNull
  public static String notEmpty(@Nullable String value, @NotNull String defaultValue) {
    // A blank "  " is kept; only null and "" take the default.
    return value == null || value.isEmpty() ? defaultValue : value;
  }

  /** Replaces every occurrence of from. */
  @NotNull
  public static String replace(@NotNull String text, @NotNull String from, @NotNull String to) {
    // Matches plain text, not a pattern. An empty from puts to between every character.
    return text.replace(from, to);
  }
}
