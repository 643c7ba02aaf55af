/*
 * Builds snapshot file paths from a name template by filling in the session name, date, time and
 * process id. It turns unsafe characters into dashes and picks the next free numeric suffix in the
 * target directory. It also reads the class-file bytes of classes and their nested member classes
 * from the classpath, and checks dotted Java type names. All methods are static and share no
 * mutable state.
 */
package com.alvero.runtime;

import com.alvero.Constants;
import com.alvero.util.FileUtil;
import com.alvero.util.Strings;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class Agent {
  public static final long CAPABILITY_ATTACHED_AGENT = 1 << 10;

  public static final long CAPABILITY_EXCEPTION_EVENTS_NOT_AVAILABLE = 1 << 14;

  /**
   * Windows numbers copies as name(1).ext and other systems as name-1.ext; getFileName and the
   * scan in suggestSnapshotFile both depend on this one choice.
   */
  private static final boolean USE_PARENTHESES = Constants.OS_WINDOWS;

  @NotNull public static final String[] SNAPSHOT_NAME_MACROS = {"{date}", "{datetime}", "{pid}"};

  @NotNull public static final String DEFAULT_SNAPSHOT_NAME_FORMAT = "{sessionname}-{date}";

  /**
   * A new SimpleDateFormat is created per call because instances are not thread-safe, and
   * Locale.US keeps the output independent of the default locale.
   */
  private static String getDateForSnapshotFileName() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  private static String getDateTimeForSnapshotFileName() {
    return new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
  }

  /**
   * The session name is sanitized before it is inserted, and the whole expanded name is sanitized
   * again, so a slash in the template itself also becomes a dash. Replacing {date} before
   * {datetime} does no harm because {date} is not a substring of {datetime}.
   */
  private static String expandSnapshotNameMacros(@NotNull final String nameWithMacros, @NotNull final String sessionName, final int pid) {
    String name = Strings.notEmpty(nameWithMacros, DEFAULT_SNAPSHOT_NAME_FORMAT);
    name = Strings.replace(name, "{sessionname}", sessionNameToFileNamePart(sessionName));
    name = Strings.replace(name, "{date}", getDateForSnapshotFileName());
    name = Strings.replace(name, "{datetime}", getDateTimeForSnapshotFileName());
    name = Strings.replace(name, "{pid}", Integer.toString(pid));

    return sessionNameToFileNamePart(name);
  }

  /**
   * Index 0 gives the bare name. With prefix app and extension .snapshot, index 2 gives
   * app(2).snapshot on Windows and app-2.snapshot elsewhere.
   */
  private static @NotNull String getFileName(final String fileNamePrefix, final int index, final String fileExtension) {
    if (index == 0) {
      return fileNamePrefix + fileExtension;
    } else if (USE_PARENTHESES) {
      return fileNamePrefix + "(" + index + ")" + fileExtension;
    } else {
      return fileNamePrefix + "-" + index + fileExtension;
    }
  }

  @NotNull
  public static File suggestSnapshotFile(@NotNull final String snapshotNameFormat, @NotNull final File directory, @NotNull final String sessionName,
      final int pid, @NotNull final String fileExtension) {
    // A path that does not exist is rejected too, since isDirectory is false for it.
    if (!directory.isDirectory()) {
      throw new PresentableException(
          "Bad directory: " + FileUtil.normalize(directory) + "\n" +
          "\n" +
          "Please check 'Settings | Snapshot Directory...'");
    }

    final String fileNameExpanded = expandSnapshotNameMacros(snapshotNameFormat, sessionName, pid);

    final File[] children = directory.listFiles();
    if (children == null) {
      // directory can't be listed: probe names one by one
      for (int index = 0; ; index++) {
        final File result = new File(directory, getFileName(fileNameExpanded, index, fileExtension));
        if (!result.exists()) {
          return result;
        }
      }
    } else {
      // A value of -1 means nothing matched, so the index becomes 0 and the bare name is returned.
      // For example, on Linux with app.snapshot and app-3.snapshot present, this ends at 3 and
      // app-4.snapshot is suggested; gaps are not reused.
      int maxFound = -1;
      String start = USE_PARENTHESES ? (fileNameExpanded + "(") : (fileNameExpanded + "-");
      String end = USE_PARENTHESES ? (")" + fileExtension) : fileExtension;
      final String nameNoIndex = getFileName(fileNameExpanded, 0, fileExtension);
      for (File child : children) {
        final String name = child.getName();
        if (name.equals(nameNoIndex)) {
          maxFound = Math.max(maxFound, 0);
        } else if (name.startsWith(start) && name.endsWith(end)) {
          // Text such as app-x.snapshot, or a number too large for int, throws
          // NumberFormatException and is skipped.
          final String numberStr = name.substring(start.length(), name.length() - end.length());
          try {
            final int n = Integer.parseInt(numberStr);
            maxFound = Math.max(n, maxFound);
          } catch (NumberFormatException e) {
            // ignore
          }
        }
      }

      return new File(directory, getFileName(fileNameExpanded, maxFound + 1, fileExtension));
    }
  }

  /**
   * Replaces each control character below code 32, and each of the nine characters listed, with a
   * dash while keeping the length; for example, a:b/c becomes a-b-c.
   */
  public static String sessionNameToFileNamePart(@NotNull final String sessionName) {
    final String forbiddenCharacters = "\\/<>|\":?*";
    StringBuilder result = new StringBuilder(sessionName.length());
    for (int i = 0; i < sessionName.length(); i++) {
      final char ch = sessionName.charAt(i);
      final boolean goodChar = ch >= 32 && forbiddenCharacters.indexOf(ch) == -1;
      if (goodChar) {
        result.append(ch);
      } else {
        result.append('-');
      }
    }
    return result.toString();
  }

  /**
   * For each given class, this appends the class's own bytes, then its nested member classes
   * depth-first, then a null separator. For example, A nesting B, which nests C, followed by D
   * gives [A, B, C, null, D, null].
   */
  @NotNull
  public static byte[][] getBytecode(@NotNull final Class[] classes) {
    final ArrayList<byte[]> result = new ArrayList<byte[]>();
    for (final Class aClass : classes) {
      addBytecode(result, new Class[] {aClass});
      // null separates the bytecode groups of the given classes
      result.add(null);
    }
    return result.toArray(new byte[result.size()][]);
  }

  private static void addBytecode(@NotNull final ArrayList<byte[]> result, @NotNull final Class[] classes) {
    for (final Class aClass : classes) {
      result.add(getClassBytes(aClass));
      addBytecode(result, aClass.getDeclaredClasses());
    }
  }

  private static @NotNull byte[] getClassBytes(@NotNull final Class aClass) {
    final ByteArray byteArray = new ByteArray(1024);
    try {
      // The leading slash makes the resource path absolute, and a.b.Outer$Inner maps to
      // /a/b/Outer$Inner.class. Any failure, including a resource that is not found, is rethrown
      // wrapped in a RuntimeException.
      final InputStream stream = aClass.getResourceAsStream("/" + aClass.getName().replace('.', '/') + ".class");
      try {
        int ch;
        while ((ch = stream.read()) != -1) {
          byteArray.add((byte)ch);
        }
      } finally {
        stream.close();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return byteArray.getBytes();
  }

  /**
   * A growable byte buffer whose capacity doubles when full (1024, 2048, ...), which requires a
   * positive initial capacity; getBytes returns a copy trimmed to the bytes added.
   */
  private static final class ByteArray {
    private byte[] myBytes;
    private int mySize;

    public ByteArray(final int initialCapacity) {
      myBytes = new byte[initialCapacity];
    }

    public void add(final byte aByte) {
      if (mySize == myBytes.length) {
        final int newCapacity = myBytes.length * 2;
        final byte[] newBytes = new byte[newCapacity];
        System.arraycopy(myBytes, 0, newBytes, 0, mySize);
        myBytes = newBytes;
      }
      myBytes[mySize++] = aByte;
    }

    public @NotNull byte[] getBytes() {
      final byte[] result = new byte[mySize];
      System.arraycopy(myBytes, 0, result, 0, mySize);
      return result;
    }
  }

  public static boolean isValidJavaIdentifier(final String identifier) {
    // These dot checks run before splitting, so split never yields an empty segment and charAt(0)
    // stays in range; a..b and .a fail here, and 1a.b fails the start-character test.
    if (identifier.isEmpty() || identifier.startsWith(".") || identifier.endsWith(".") || identifier.contains("..")) {
      return false;
    }
    final String[] split = identifier.split("\\.");
    for (String token : split) {
      if (!Character.isJavaIdentifierStart(token.charAt(0))) {
        return false;
      }
      for (int i = 1; i < token.length(); i++) {
        if (!Character.isJavaIdentifierPart(token.charAt(i))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns null for an empty string or a valid name and an error message otherwise; for example,
   * 1a with quoting gives Invalid class or interface name '1a'.
   */
  public static String validateJavaTypeOrEmpty(String identifier, boolean addTypeToErrorMessage) {
    if (identifier.isEmpty()) {
      return null;
    }
    if (isValidJavaIdentifier(identifier)) {
      return null;
    }
    return "Invalid class or interface name" + (addTypeToErrorMessage ? " '" + identifier + "'" : "");
  }
}
