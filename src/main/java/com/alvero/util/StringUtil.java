/*
 * Integer parsing that returns null or a default instead of throwing, plus prefix removal.
 */
package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtil {
  private StringUtil() {}

  /**
   * parseInt("12x", 0) gives 0, and parseInt(null, 7) gives 7.
   */
  public static int parseInt(@Nullable String s, int defaultValue) {
    Integer value = parseIntOrNull(s);
    return value != null ? value : defaultValue;
  }

  @Nullable
  public static Integer parseIntOrNull(@Nullable String s) {
    if (s == null) {
      return null;
    }
    try {
      // A leading sign is accepted, but spaces or values outside the int range fail and give null.
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** s without the prefix when it starts with it, else s. */
  @NotNull
  public static String stripPrefix(@NotNull String s, @NotNull String prefix) {
    // An empty prefix matches every s, and s comes back unchanged.
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }
}
