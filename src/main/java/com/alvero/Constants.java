/*
 * Reads system properties, one environment variable and fixed literals once, during class
 * initialization, into public static constants. These cover feature flags, OS and JVM detection,
 * display names, protocol versions, snapshot and marker bit flags, event-table column codes and
 * names, and per-user file locations. Field initializers run in textual order, and the static
 * block at the end runs last. That block picks the base directory, ALVERO_HOME when set and
 * non-empty and otherwise user.home, and derives the snapshot directory and every settings path
 * from it.
 */
package com.alvero;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Constants {
  /**
   * Only the exact lowercase string true sets the flag; an unset property falls back to the empty
   * default, and values such as TRUE or yes leave it false.
   */
  public static final boolean CLR = "true".equals(System.getProperty("alvero.clr", ""));
  public static final boolean EAP = "true".equals(System.getProperty("alvero.eap", ""));

  public static final String SNAPSHOT_FILE_EXTENSION = ".snapshot";
  public static final String HPROF_SNAPSHOT_FILE_EXTENSION = ".hprof";
  public static final String SNAPSHOT_INDEX_POSTFIX = ".index";

  /**
   * Always the JVM's user.home, whereas USER_HOME below may be redirected by ALVERO_HOME.
   */
  public static final File USER_HOME_RAW = new File(System.getProperty("user.home"));
  /**
   * These blank finals are assigned in the static block at the end of the class, so no field
   * initializer above may read them; one that did would see null.
   */
  public static final File USER_HOME;
  public static final File SNAPSHOT_DIR;
  public static final File SYSTEM_HOME;

  public static final File CONFIG_DIR;
  public static final File TRACING_SETTINGS_FILE;
  public static final File SAMPLING_SETTINGS_FILE;
  public static final File PREFERRED_SNAPSHOT_DIR_FILE;

  /**
   * os.name is lowercased before each prefix test below, so Windows 7 sets OS_WINDOWS and Mac OS X
   * sets OS_MAC; at most one of these flags is true because no prefix starts another.
   */
  public static final String OS = System.getProperty("os.name");
  public static final boolean OS_WINDOWS = OS.toLowerCase().startsWith("windows");
  public static final boolean OS_LINUX   = OS.toLowerCase().startsWith("linux");
  public static final boolean OS_SOLARIS = OS.toLowerCase().startsWith("sunos");
  public static final boolean OS_MAC     = OS.toLowerCase().startsWith("mac os x");
  public static final boolean OS_FREEBSD = OS.toLowerCase().startsWith("freebsd");
  public static final boolean OS_HPUX    = OS.toLowerCase().startsWith("hp-ux");
  public static final boolean OS_AIX     = OS.toLowerCase().startsWith("aix");

  /**
   * ARM needs an exact match of os.arch, while PPC accepts any architecture name containing ppc,
   * such as ppc64.
   */
  public static final boolean ARM = "arm".equals(System.getProperty("os.arch"));
  public static final boolean PPC = System.getProperty("os.arch", "").contains("ppc");

  public static final String JAVA_VERSION = System.getProperty("java.version");

  /**
   * This is a plain string comparison, not a numeric one. 1.5.0_22 is below 1.6 because 5 sorts
   * before 6. 1.8.0 and 11 both compare above it, since after the shared leading 1 the characters
   * 8 and 1 both sort after the dot.
   */
  public static final boolean JAVA_VERSION_6_OR_NEWER = JAVA_VERSION.compareTo("1.6") >= 0;
  public static final boolean JAVA_VERSION_7_OR_NEWER = JAVA_VERSION.compareTo("1.7") >= 0;

  public static final boolean MAC_ON_JAVA_6 = OS_MAC && JAVA_VERSION.startsWith("1.6");


  /**
   * The OS-based default is used only when line.separator is absent.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", OS_WINDOWS ? "\r\n" : "\n");

  public static final String PROP_JAVA_VERSION = "java.version";
  public static final String PROP_JAVA_VENDOR = "java.vendor";

  public static final boolean DEMO = "true".equals(System.getProperty("yjp.demo"));
  public static final String APP_SHORT_NAME = "AlveRo Java Profiler";
  /**
   * Demo mode drops the build suffix from the full name, and the dialog titles below inherit that
   * choice.
   */
  public static final String APP_FULL_NAME = DEMO ? APP_SHORT_NAME : APP_SHORT_NAME + " 2014 build 14110";
  public static final String APP_RELEASE_NAME = APP_SHORT_NAME + " 2014";
  public static final String MESSAGE_DLG_TITLE = APP_FULL_NAME;
  public static final String ERROR_DLG_TITLE = "Error - " + APP_FULL_NAME;
  public static final String WARNING_DLG_TITLE = "Warning - " + APP_FULL_NAME;
  public static final String INTERNAL_ERROR_DLG_TITLE = "Internal Error - " + APP_FULL_NAME;

  public static final int[] DEFAULT_PORTS = {
      10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010
  };

  /**
   * Both helpers fall back to a neutral value instead of throwing, so class initialization cannot
   * fail here: a parse error gives BUILD_NUMBER 0 and BUILD_TIME_STAMP the epoch.
   */
  public static final int BUILD_NUMBER = parseBuildNumber();

  public static final String NATIVE_METHOD_PREFIX = "$$YJP$$";

  public static final Date BUILD_TIME_STAMP = parseBuildTimeStamp();

  private static int parseBuildNumber(){
    try{
      return Integer.parseInt("14110");
    }
    catch(Exception e){
      return 0;
    }
  }

  private static Date parseBuildTimeStamp(){
    try{
      // kk is the hour of day from 1 to 24, and Locale.US keeps parsing independent of the default
      // locale; the format sets no time zone, so the JVM default applies.
      return (new SimpleDateFormat("yyyyMMddkkmm", Locale.US)).parse("201410231637");
    }
    catch(Exception e){
      return new Date(0);
    }
  }


  public static final String PROP_JVM_NAME = "java.vm.name";
  public static final String PROP_JVM_VERSION = "java.vm.version";
  public static final String PROP_JVM_VENDOR = "java.vm.vendor";
  public static final String PROP_JVM_INPUT_ARGUMENTS = "yjp.input.arguments";
  public static final String PROP_JVM_CLASS_PATH = "java.class.path";
  public static final String PROP_JVM_LIBRARY_PATH = "java.library.path";
  public static final String PROP_JVM_BOOT_CLASS_PATH = "yjp.boot.class.path";
  public static final String PROP_CLR_VERSION = "yjp.clr.version";
  public static final String PROP_SILVERLIGHT_VERSION = "yjp.silverlight.version";
  public static final String PROP_COMMAND_LINE = "yjp.command.line";
  public static final String PROP_OS_NAME = "os.name";
  public static final String PROP_OS_NAME_YJP = "os.name.yjp";
  public static final String PROP_OS_ARCH = "os.arch";
  public static final String PROP_OS_VERSION = "os.version";
  public static final String PROP_OS_VERSION_YJP = "os.version.yjp";
  public static final String PROP_START_TIME_MS = "yjp.vm.starttime";
  public static final String PROP_COLLECTOR_NAME_PREFIX = "collector.name.";
  public static final String PROP_MEM_POOL_NAME_PREFIX = "mem.pool.name.";
  public static final String PROP_MEM_POOL_TYPE_PREFIX = "mem.pool.type.";
  public static final String PROP_MEM_POOL_COUNT = "mem.pool.count";
  public static final String PROP_MEM_POOL_TELEC_INIT_PREFIX = "telec.mem.pool.init.";
  public static final String PROP_MEM_POOL_TELEC_MAX_PREFIX = "telec.mem.pool.max.";
  public static final String PROP_EVENT_TABLE_DESCRIPTION_PREFIX = "event.table.description.";


  public static final int AGENT_PROTOCOL_VERSION = 20140717;
  public static final int UI_PROTOCOL_VERSION = 20071015;


  /**
   * Each snapshot flag is a distinct single bit, so several can be combined with OR in one long
   * and tested with AND.
   */
  public static final long SNAPSHOT_WITH_HEAP = 0x0001;
  public static final long SNAPSHOT_WITH_COUNTS = 0x0008;
  public static final long SNAPSHOT_HPROF = 0x0010;
  public static final long SNAPSHOT_ON_SHUTDOWN = 0x0020;
  public static final long SNAPSHOT_OIDS_ARE_INDICES = 0x0200;
  public static final long SNAPSHOT_ON_EVENT = 0x1000;
  public static final long SNAPSHOT_EXTRACTED_PERFORMANCE = 0x2000;
  public static final long SNAPSHOT_AGENT_ATTACHED = 0x4000;
  public static final long SNAPSHOT_AGENT_LOADED_ON_START = 0x8000;

  /**
   * The marker bits are also distinct single bits; they are not listed in numeric order, but none
   * overlap.
   */
  public static final int MARKER_TYPE_BIT_AGENT = 0x0001;
  public static final int MARKER_TYPE_BIT_AGENT_ATTACHED = 0x0008;
  public static final int MARKER_TYPE_BIT_AGENT_LOADED_ON_START = 0x0010;
  public static final int MARKER_TYPE_BIT_VS_PLUGIN = 0x0002;
  public static final int MARKER_TYPE_BIT_SILVERLIGHT = 0x0080;


  public static final int COLUMN_TYPE_INT = 0;
  public static final int COLUMN_TYPE_LONG = 1;
  public static final int COLUMN_TYPE_STRING = 2;
  public static final int COLUMN_TYPE_FOREIGN_KEY = 3;
  public static final int COLUMN_TYPE_CLASS_NAME = 4;
  public static final int COLUMN_TYPE_OBJECT = 5;


  public static final String EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS = "uptime_ns";
  public static final String EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS_END = "uptime_ns.end";
  public static final String EVENT_TABLE_PREDEFINED_COLUMN_EXCEPTION_STR = "exception_str";
  public static final String EVENT_TABLE_PREDEFINED_COLUMN_THREAD = "thread";
  public static final String EVENT_TABLE_PREDEFINED_COLUMN_STACKTRACE = "frame";
  public static final String EVENT_TABLE_PREDEFINED_COLUMN_RESOURCE_OBJECT_ID = "resource_object_id";
  public static final String EVENT_TABLE_PREDEFINED_COLUMN_RESOURCE_OBJECT_CLASS = "Class";
  public static final int EVENT_TABLE_COUNT = 128;
  public static final int CORE_TABLE_COUNT = 17;
  /**
   * The sum 17 + 15 is 32, the first table index after the core tables and a further 15 slots.
   */
  public static final int FIRST_EVENT_TABLE = CORE_TABLE_COUNT + 15;


  /**
   * Dividing by these converts nanoseconds; for example, 2500000 ns / NANOS_PER_MILLISECOND gives
   * 2 ms with long division.
   */
  public static final long NANOS_PER_MILLISECOND = 1000000;
  public static final long NANOS_PER_MICROSECOND = 1000;

  public static final boolean SAMPLED_ALLOCATION_RECORDING_SUPPORTED = true;

  public static final String FAKE_STRING_FOR_ROOTS = "fake_string_for_as_root";

  /**
   * These are the Unicode signs for approximately equal, greater or equal, and less or equal; the
   * prefixes add a space so a number can follow.
   */
  public static final char CHAR_APPROX = '\u2248';
  public static final char CHAR_GE = '\u2265';
  public static final char CHAR_LE = '\u2264';
  public static final String PREFIX_APPROX = CHAR_APPROX + " ";
  public static final String PREFIX_GE = CHAR_GE + " ";

  public static final boolean JAVA_LAUNCHER_SUPPORTS_D32_AND_D64 = OS_MAC || OS_SOLARIS || OS_HPUX;


  public static final int NO_LINE = 0;

  static{

    String userHome = null;
    try{
      // System.getenv can throw a SecurityException under a security manager; any throwable leaves
      // userHome null, so the user.home fallback applies.
      userHome = System.getenv("ALVERO_HOME");
    }
    catch(Throwable t){
      // ignored, fall back to the user home below
    }
    // An empty ALVERO_HOME is treated like an unset one.
    if(userHome == null || userHome.isEmpty()){
      userHome = System.getProperty("user.home");
    }
    // For example, ALVERO_HOME=/data/prof gives SNAPSHOT_DIR /data/prof/Snapshots and
    // TRACING_SETTINGS_FILE /data/prof/.yjp/tracing.txt.
    USER_HOME = new File(userHome);
    SNAPSHOT_DIR = new File(USER_HOME, "Snapshots");

    // Settings live under USER_HOME, so ALVERO_HOME moves snapshots and configuration together.
    SYSTEM_HOME = new File(USER_HOME, ".yjp");

    // Each blank final must be assigned exactly once on this path, or the class does not compile.
    CONFIG_DIR = new File(SYSTEM_HOME, "config");
    TRACING_SETTINGS_FILE = new File(SYSTEM_HOME, "tracing.txt");
    SAMPLING_SETTINGS_FILE = new File(SYSTEM_HOME, "sampling.txt");
    PREFERRED_SNAPSHOT_DIR_FILE = new File(SYSTEM_HOME, "snapshotdir.txt");
  }

}
