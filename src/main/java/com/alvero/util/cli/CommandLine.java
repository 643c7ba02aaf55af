/*
 * Keeps the argument array it is given without copying it. It answers lookups by index and finds
 * options by a prefix match on "name=". The usage text is only stored so it can be printed back.
 */
package com.alvero.util.cli;

import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command line arguments; options are given as "--name=value".
 */
public final class CommandLine {
  @NotNull
  private final String[] myArgs;
  @NotNull
  private String myUsage = "";

  public CommandLine(@NotNull String[] args) {
    myArgs = args;
  }

  public void setUsage(@NotNull String usage) {
    myUsage = usage;
  }

  public void printUsage(@NotNull PrintStream out) {
    out.println(myUsage);
  }

  public boolean isEmpty() {
    return myArgs.length == 0;
  }

  /** Raw arguments in order, options included. */
  public int getArgumentCount() {
    return myArgs.length;
  }

  @NotNull
  public String getArgument(int index) {
    // The index counts options too. An index out of range throws ArrayIndexOutOfBoundsException.
    return myArgs[index];
  }

  /** @param name the option name with its "--" */
  @Nullable
  public String getOptionOrNull(@NotNull String name) {
    // The first match wins, so with --port=1 and --port=2 the result is "1". A bare --port with no
    // "=" never matches.
    for (String arg : myArgs) {
      if (arg.startsWith(name + "=")) {
        // For the name --port and the argument --port=8080, the name's length 6 plus 1 skips the
        // "=" and gives "8080". The argument --port= gives an empty string.
        return arg.substring(name.length() + 1);
      }
    }
    return null;
  }

  @NotNull
  public String getOption(@NotNull String name, @NotNull String defaultValue) {
    String value = getOptionOrNull(name);
    return value != null ? value : defaultValue;
  }

  /**
   * An option that is present but not a number is an error here and does not fall back to the
   * default.
   */
  public int getIntOption(@NotNull String name, int defaultValue) {
    String value = getOptionOrNull(name);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new ArgumentException("Invalid value of " + name + ": \"" + value + "\" is not a number");
    }
  }

  public static class ArgumentException extends RuntimeException {
    public ArgumentException(@NotNull String message) {
      super(message);
    }
  }
}
