/*
 * Reads single bits of a status long, one named constant per bit. isSampling combines three bits,
 * while k and l look only at the async bit and never at the CPU bit.
 */
package com.alvero.controller;

/**
 * Decodes the status flags built by {@link com.alvero.api.Controller#getStatus()}.
 */
public final class i {
  /**
   * Each constant is a distinct power of two, so the tests never overlap. For example, status 4
   * means CPU profiling and sampling, while 4|8 = 12 means CPU profiling and tracing but not
   * sampling.
   */
  private static final long ALLOCATION_RECORDING = 2;
  private static final long CPU_PROFILING = 4;
  private static final long TRACING = 8;
  private static final long MONITOR_PROFILING = 128;
  private static final long STACK_TELEMETRY = 512;
  private static final long EXCEPTION_PROFILING = 1024;
  private static final long DEADLOCK_DETECTED = 2048;
  private static final long CALL_COUNTING = 4096;
  private static final long ASYNC_SAMPLING = 131072;

  private i() {}

  public static boolean isCpuProfiling(long status) {
    return (status & CPU_PROFILING) != 0;
  }

  public static boolean isSampling(long status) {
    // Status 4100 (4|4096) is CPU profiling with call counting, so this returns false.
    return isCpuProfiling(status) && (status & (TRACING | CALL_COUNTING)) == 0;
  }

  /** Synchronous sampling */
  public static boolean k(long status) {
    // Also true for status 0, because only the async bit is checked.
    return (status & ASYNC_SAMPLING) == 0;
  }

  /** Asynchronous sampling */
  public static boolean l(long status) {
    return (status & ASYNC_SAMPLING) != 0;
  }

  public static boolean isTracing(long status) {
    return (status & TRACING) != 0;
  }

  public static boolean isCallCounting(long status) {
    return (status & CALL_COUNTING) != 0;
  }

  public static boolean isMonitorProfiling(long status) {
    return (status & MONITOR_PROFILING) != 0;
  }

  public static boolean isAllocationRecording(long status) {
    return (status & ALLOCATION_RECORDING) != 0;
  }

  public static boolean isStackTelemetry(long status) {
    return (status & STACK_TELEMETRY) != 0;
  }

  public static boolean isExceptionProfiling(long status) {
    return (status & EXCEPTION_PROFILING) != 0;
  }

  public static boolean isDeadlockDetected(long status) {
    return (status & DEADLOCK_DETECTED) != 0;
  }
}
