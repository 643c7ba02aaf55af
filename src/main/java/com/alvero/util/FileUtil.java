/*
 * Gives a file's absolute path with . and .. names removed from the text, without resolving links.
 */
package com.alvero.util;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class FileUtil {
  private FileUtil() {}

  /** The absolute, normalized path. */
  @NotNull
  public static String normalize(@NotNull File file) {
    return file.getAbsoluteFile().toPath().normalize().toString();
  }
}
