package com.alvero.api;

import com.alvero.Constants;
import com.alvero.api.controller.AllocationRecordingMode;
import com.alvero.api.controller.AllocationRecordingSettings;
import com.alvero.api.controller.CpuProfilingSettings;
import com.alvero.api.controller.JvmTelemetry;
import com.alvero.api.controller.Status;
import com.alvero.controller.i;
import com.alvero.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A convenience wrapper for {@link com.alvero.api.controller.Controller}.
 * For new projects, we recommend to use {@link com.alvero.api.controller.Controller} API instead (same functionality, more flexible API).
 */
@Deprecated
public final class Controller {

  /**
   * Use this constant in {@link #captureSnapshot(long)} method to specify that you want to capture "Capture Performance Snapshot".
   */
  public static final long SNAPSHOT_WITHOUT_HEAP = 0;

  /**
   * Use this constant in {@link #captureSnapshot(long)} method to specify that you want to capture "Capture Memory Snapshot".
   */
  public static final long SNAPSHOT_WITH_HEAP = 1;

  /**
   * Use this constant in {@link #captureSnapshot(long)} method to specify that you want to capture "Capture HProf Snapshot".
   */
  public static final long SNAPSHOT_HPROF = SNAPSHOT_WITH_HEAP | Constants.SNAPSHOT_HPROF;

  @NotNull
  private final com.alvero.api.controller.Controller myImpl;

  public Controller() {
    myImpl = com.alvero.api.controller.Controller.newBuilder().self().trustAllSslCertificates(true).build();
    // Issuing a status request here makes the constructor fail immediately if the agent cannot be
    // reached. Without it, the failure would only show up on the first real command.
    getStatus(); // checking connection here
  }

  public Controller(@NotNull final String host, final int port) {
    myImpl = com.alvero.api.controller.Controller.newBuilder().host(host).port(port).trustAllSslCertificates(true).build();
    // This call connects to host:port right away, so the constructor throws if that agent cannot
    // be reached.
    getStatus(); // checking connection here
  }

  @NotNull
  public String getSessionName() {
    return myImpl.getStatus().getAppName();
  }

  @NotNull
  public String getHost() {
    return myImpl.getAddress().getHostString();
  }

  public int getPort() {
    return myImpl.getAddress().getPort();
  }

  public int getPid() {
    return myImpl.getStatus().getPid();
  }

  /**
   * Takes one of the public SNAPSHOT_** constants as a parameter.
   */
  @NotNull
  public String captureSnapshot(final long flags) {
    // Only the exact values of the three SNAPSHOT_ constants are accepted; combinations of other
    // bits go to the IllegalArgumentException branch. SNAPSHOT_HPROF is 17 (1|16), so testing it
    // with bit masks would also match SNAPSHOT_WITH_HEAP. That is why the flags are compared with
    // ==.
    if (flags == SNAPSHOT_WITHOUT_HEAP) {
      final String snapshot = myImpl.capturePerformanceSnapshot();
      if (snapshot != null) {
        return snapshot;
      }
    } else if (flags == SNAPSHOT_WITH_HEAP) {
      final String snapshot = myImpl.captureMemorySnapshot();
      if (snapshot != null) {
        return snapshot;
      }
    } else if (flags == SNAPSHOT_HPROF) {
      final String snapshot = myImpl.captureHprofSnapshot();
      if (snapshot != null) {
        return snapshot;
      }
    } else {
      throw new IllegalArgumentException("illegal snapshot flags value " + flags + "; use one of the " + getClass().getName() + ".SNAPSHOT_xxx constants");
    }
    // This is reached only when a recognised flag value produced a null snapshot path. Throwing
    // here keeps the @NotNull return contract.
    throw new IllegalStateException();
  }

  /**
   * Captures "Capture Memory Snapshot".
   */
  public String captureMemorySnapshot() {
    // Unlike the other capture methods, this does not go through captureSnapshot, so it can return
    // null instead of throwing.
    return myImpl.captureMemorySnapshot();
  }

  /**
   * Captures "Capture Performance Snapshot".
   */
  public String capturePerformanceSnapshot() {
    return captureSnapshot(SNAPSHOT_WITHOUT_HEAP);
  }

  /**
   * Captures "Capture HProf Snapshot".
   */
  public String captureHprofSnapshot() {
    return captureSnapshot(SNAPSHOT_HPROF);
  }

  /**
   * Starts allocation recording.
   * Call {@link #clearAllocationData} to begin next object allocation recording session.
   */
  public void startAllocationRecording(@Nullable final String options) {
    AllocationRecordingSettings settings = new AllocationRecordingSettings();
    if (options != null) {
      // Options may be separated by newlines or commas. Blank entries are skipped, so
      // "exactStacks,,\n" is accepted. If several mode keywords appear, the last one wins.
      for (String option : options.split("[\n,]")) {
        option = option.trim();
        if (!option.isEmpty()) {
          if ("exactStacks".equals(option)) {
            settings.setMode(AllocationRecordingMode.EXACT_STACKS);
          } else if ("sampledStacks".equals(option)) {
            settings.setMode(AllocationRecordingMode.SAMPLED_STACKS);
          } else if ("counting".equals(option)) {
            settings.setMode(AllocationRecordingMode.COUNTING);
          } else if (option.startsWith("sizeLimit=")) {
            // A sizeLimit that is not a number is rejected. Unlike recordEach, a negative value is
            // not checked here and is passed on as it is.
            final Integer number = StringUtil.parseIntOrNull(StringUtil.stripPrefix(option, "sizeLimit="));
            if (number != null) {
              settings.setSizeLimit(number);
            } else {
              throw new IllegalArgumentException("invalid 'sizeLimit': should be a number");
            }
          } else if (option.startsWith("recordEach=")) {
            final Integer number = StringUtil.parseIntOrNull(StringUtil.stripPrefix(option, "recordEach="));
            // recordEach must parse and be zero or more. For example, "recordEach=-1" throws,
            // while "recordEach=0" is accepted.
            if (number != null && number >= 0) {
              settings.setRecordEach(number);
            } else {
              throw new IllegalArgumentException("invalid 'recordEach': should be a number >= 0");
            }
          } else {
            throw new IllegalArgumentException("unexpected option '" + option + "'");
          }
        }
      }
    }
    // A null options string starts recording with a default AllocationRecordingSettings.
    myImpl.startAllocationRecording(settings);
  }

  /**
   * Stops allocation recording session.
   */
  public void stopAllocationRecording() {
    myImpl.stopAllocationRecording();
  }

  /**
   * Removes collected allocation data from the profiled application memory.
   */
  public void clearAllocationData() {
    myImpl.clearAllocationData();
  }

  /**
   * Starts sampling session.
   *
   * @param settings the options string
   */
  public void startSampling(@Nullable final String settings) {
    myImpl.startSampling(new CpuProfilingSettings().setSettings(settings));
  }

  /**
   * Starts sampling CPU session.
   *
   * @param settings the options string
   */
  public void startAsyncSamplingCpu(@Nullable final String settings) {
    myImpl.startAsyncSamplingCpu(new CpuProfilingSettings().setSettings(settings));
  }

  /**
   * Starts tracing session.
   *
   * @param settings the options string
   */
  public void startTracing(@Nullable final String settings) {
    myImpl.startTracing(new CpuProfilingSettings().setSettings(settings));
  }

  /**
   * Starts call counting session.
   */
  public void startCallCounting() {
    myImpl.startCallCounting();
  }

  /**
   * Stops CPU profiling session.
   */
  public void stopCpuProfiling() {
    myImpl.stopCpuProfiling();
  }

  /**
   * Removes collected CPU data from the profiled application memory.
   */
  public void clearCpuData() {
    myImpl.clearCpuData();
  }

  /**
   * Starts monitor profiling session.
   */
  public void startMonitorProfiling() {
    myImpl.startMonitorProfiling();
  }

  /**
   * Stops monitor profiling session.
   */
  public void stopMonitorProfiling() {
    myImpl.stopMonitorProfiling();
  }

  /**
   * Removes collected monitor profiling data from the profiled application memory.
   */
  public void clearMonitorData() {
    myImpl.clearMonitorData();
  }

  /**
   * Starts stack telemetry.
   */
  public void startStackTelemetry() {
    myImpl.startStackTelemetry();
  }

  /**
   * Stops stack telemetry.
   */
  public void stopStackTelemetry() {
    myImpl.stopStackTelemetry();
  }

  /**
   * Starts exception profiling.
   */
  public void startExceptionProfiling() {
    myImpl.startExceptionProfiling();
  }

  /**
   * Stops exception profiling.
   */
  public void stopExceptionProfiling() {
    myImpl.stopExceptionProfiling();
  }

  /**
   * Removes exception profiling data from the profiled application memory.
   */
  public void clearExceptions() {
    myImpl.clearExceptions();
  }

  /**
   * Clears event tables.
   *
   * @param tables the names of event tables
   */
  public void clearEventTables(@NotNull final String... tables) {
    // The varargs array is wrapped as a list view, not copied.
    myImpl.clearEventTables(Arrays.asList(tables));
  }

  /**
   * Advances generation.
   *
   * @param generation the generation name
   */
  public void advanceGeneration(@Nullable final String generation) {
    myImpl.advanceGeneration(generation);
  }

  /**
   * Performs garbage collection and reports the total heap size before and after it.
   *
   * @return {beforeGC, afterGC}
   */
  public long[] forceGc() {
    // Telemetry is read right before and right after the GC request, so the pair shows the effect
    // of that collection. Other threads allocating in between can still skew the numbers.
    final JvmTelemetry telemetryBefore = myImpl.getJvmTelemetry();
    myImpl.forceGc();
    final JvmTelemetry telemetryAfter = myImpl.getJvmTelemetry();
    // Index 0 holds the total heap size before GC and index 1 holds it after.
    return new long[]{telemetryBefore.getTotalHeapSize(), telemetryAfter.getTotalHeapSize()};
  }

  /**
   * Returns current profiling status as a set of flags.
   */
  public long getStatus() {
    final Status status = myImpl.getStatus();
    // Each flag mask ORs a state bit with the bits of the states it implies, so several sessions
    // can share bits. For example, tracing (12) and sampling (4) both set bit 4, and CPU profiling
    // (4108) is 4096|8|4. Test the result with the static isXxx helpers rather than by comparing
    // to a single mask, because one bit can come from several sources.
    return (status.isAllocationRecording() ? 24578L  : 0L) |
           (status.isAsyncSamplingCpu()   ? 131076L : 0L) |
           (status.isCallCounting()       ? 4100L   : 0L) |
           (status.isCpuProfiling()       ? 4108L   : 0L) |
           (status.isDeadlockDetected()   ? 2048L   : 0L) |
           (status.isExceptionProfiling() ? 1024L   : 0L) |
           (status.isMonitorProfiling()   ? 128L    : 0L) |
           (status.isSampling()           ? 4L      : 0L) |
           (status.isStackTelemetry()     ? 512L    : 0L) |
           (status.isTracing()            ? 12L     : 0L);
  }

  /**
   * Enables/disables selected triggers.
   *
   * @param triggers the triggers
   * @param enable whether to enable triggers
   */
  public void setTriggers(final String triggers, final boolean enable) {
    myImpl.setTriggers(triggers, enable);
  }

  /**
   * Returns enabled triggers set.
   */
  @NotNull
  public String getTriggers() {
    final String triggers = myImpl.getTriggers();
    // A null from the controller is turned into an exception, so this method's result is never
    // null.
    if (triggers == null) {
      throw new IllegalStateException();
    }
    return triggers;
  }

  /**
   * Returns probe activity modes for probes.
   */
  @NotNull
  public HashMap<String, ProbeActivityMode> getProbeActivityModes() {
    // The result is a new HashMap, so changing it does not affect the map returned by the
    // controller.
    return new HashMap<String, ProbeActivityMode>(myImpl.getProbeActivityModes());
  }

  /**
   * Sets activity modes for probes.
   */
  public void setProbeActivityModes(@NotNull final HashMap<String, ProbeActivityMode> modes) {
    // The caller's map is passed straight to the controller.
    myImpl.setProbeActivityModes(modes);
  }

  /**
   * Discards collected chart data in the agent.
   */
  public void clearCharts() {
    myImpl.clearCharts();
  }

  /**
   * Returns a count of all objects created by this moment, as reported by the agent.
   */
  public long getTotalCreatedObjectCount() {
    // Count and size come from separate getTotalCreatedObjects calls, so they may reflect
    // different moments.
    return myImpl.getTotalCreatedObjects().getCount();
  }

  /**
   * Returns a total size of all objects created by this moment, as reported by the agent.
   */
  public long getTotalCreatedObjectSize() {
    // This is queried separately from the count, so a count and size read one after the other may
    // not match.
    return myImpl.getTotalCreatedObjects().getSize();
  }

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether CPU profiling is running.
   */
  public static boolean isCpuProfiling(final long status) {return i.isCpuProfiling(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether sampling is running.
   */
  public static boolean isSampling(final long status) {return i.isSampling(status) && i.k(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether async sampling CPU is running.
   */
  public static boolean isAsyncSamplingCpu(final long status) {return i.isSampling(status) && i.l(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether tracing is running.
   */
  public static boolean isTracing(final long status) {return i.isTracing(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether call counting is running.
   */
  public static boolean isCallCounting(final long status) {return i.isCallCounting(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether monitor profiling is running.
   */
  public static boolean isMonitorProfiling(final long status) {return i.isMonitorProfiling(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether object allocation recording is running.
   */
  public static boolean isAllocationRecording(final long status) {return i.isAllocationRecording(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether stack telemetry is running.
   */
  public static boolean isStackTelemetry(final long status) {return i.isStackTelemetry(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether exception profiling is running.
   */
  public static boolean isExceptionProfiling(final long status) {return i.isExceptionProfiling(status);}

  /**
   * Use this method on status values returned by {@link #getStatus} to find out whether a deadlock is detected.
   */
  public static boolean isDeadlockDetected(final long status) {return i.isDeadlockDetected(status);}
}
