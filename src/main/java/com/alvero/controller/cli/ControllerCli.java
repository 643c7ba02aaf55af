/*
 * Runs a single command against a profiler agent from the command line. main wraps the arguments
 * in a CommandLine and stores the usage text in it before any printUsage call can happen.
 * createController turns the --host, --port and --reverse-proxy-path options into a Controller.
 * runCommand takes the first non-option argument as the command, checks any trailing arguments,
 * and makes one Controller call per command, printing a confirmation or the requested values. Bad
 * input prints a message and usage to standard error and ends the process with exit code 1.
 */
package com.alvero.controller.cli;

import com.alvero.util.cli.CommandLine;
import com.alvero.util.StringUtil;
import com.alvero.api.controller.AllocationRecordingMode;
import com.alvero.api.controller.AllocationRecordingSettings;
import com.alvero.api.controller.Controller;
import com.alvero.api.controller.CpuProfilingSettings;
import com.alvero.api.controller.Status;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;

public class ControllerCli {
  private static final String STATUS_COMMAND = "status";
  /**
   * Alias of the status command: runCommand accepts it, but the usage text does not list it, as
   * with the other start-cpu-, enable- and disable- aliases.
   */
  private static final String PRINT_CURRENT_STATUS_COMMAND = "print-current-status";
  private static final String CAPTURE_PERFORMANCE_SNAPSHOT_COMMAND = "capture-performance-snapshot";
  private static final String CAPTURE_MEMORY_SNAPSHOT_COMMAND = "capture-memory-snapshot";
  private static final String CAPTURE_HPROF_SNAPSHOT_COMMAND = "capture-hprof-snapshot";

  private static final String START_SAMPLING_COMMAND = "start-sampling";
  private static final String START_CPU_SAMPLING_COMMAND = "start-cpu-sampling";
  private static final String START_ASYNC_SAMPLING_CPU_COMMAND = "start-async-sampling-cpu";
  private static final String START_ASYNC_SAMPLING_PERIODIC_COMMAND = "start-async-sampling-periodic";
  private static final String START_TRACING_COMMAND = "start-tracing";
  private static final String START_CPU_TRACING_COMMAND = "start-cpu-tracing";
  private static final String START_CALL_COUNTING_COMMAND = "start-call-counting";
  private static final String START_CPU_CALL_COUNTING_COMMAND = "start-cpu-call-counting";
  /**
   * Valid only as a trailing argument after start-alloc-recording-all,
   * start-alloc-recording-adaptive or start-alloc-recording=; it switches their mode to sampled
   * stacks.
   */
  private static final String ALLOC_SAMPLED_OPTION = "alloc-sampled";
  private static final String STOP_CPU_PROFILING_COMMAND = "stop-cpu-profiling";
  private static final String CLEAR_CPU_DATA_COMMAND = "clear-cpu-data";
  private static final String START_ALLOC_RECORDING_ALL_COMMAND = "start-alloc-recording-all";
  private static final String START_ALLOC_RECORDING_ADAPTIVE_COMMAND = "start-alloc-recording-adaptive";
  /**
   * The command carries its parameters after '=', as in start-alloc-recording=10,4096, so
   * runCommand matches it with startsWith rather than equals.
   */
  private static final String START_ALLOC_RECORDING_PREFIX = "start-alloc-recording=";
  /**
   * Also matched by prefix, for example start-alloc-heap-sampling=131072. The trailing '=' keeps
   * the two prefixes from matching each other or the -all and -adaptive commands.
   */
  private static final String START_ALLOC_HEAP_SAMPLING_PREFIX = "start-alloc-heap-sampling=";
  private static final String START_ALLOC_OBJECT_COUNTING_COMMAND = "start-alloc-object-counting";
  private static final String STOP_ALLOC_RECORDING_COMMAND = "stop-alloc-recording";
  private static final String CLEAR_ALLOC_DATA_COMMAND = "clear-alloc-data";
  private static final String PRINT_ALLOC_OBJECT_COUNT_COMMAND = "print-alloc-object-count";
  private static final String PRINT_ALLOC_OBJECT_SIZE_COMMAND = "print-alloc-object-size";
  private static final String START_MONITOR_PROFILING_COMMAND = "start-monitor-profiling";
  private static final String STOP_MONITOR_PROFILING_COMMAND = "stop-monitor-profiling";
  private static final String CLEAR_MONITOR_DATA_COMMAND = "clear-monitor-data";
  private static final String START_STACK_TELEMETRY_COMMAND = "start-stack-telemetry";
  private static final String ENABLE_STACK_TELEMETRY_COMMAND = "enable-stack-telemetry";
  private static final String STOP_STACK_TELEMETRY_COMMAND = "stop-stack-telemetry";
  private static final String DISABLE_STACK_TELEMETRY_COMMAND = "disable-stack-telemetry";
  private static final String FORCE_GC_COMMAND = "force-gc";
  private static final String CLEAR_CHARTS_COMMAND = "clear-charts";

  @NotNull
  private static String usageText() {
    // Stored in the CommandLine by main, so every printUsage call shows this text. The adaptive
    // numbers written here as literals (10 and 4096) must stay equal to the values runCommand
    // passes for the adaptive command.
    return "java -jar yjp-controller-api-redist.jar [--host=<host>] [--port=<port>] [--reverse-proxy-path=<path>] <command>\n" +
        "\n" +
        "--host - IP address or name of the host where the profiler agent runs.\n" +
        "If not specified, then IP address of the loopback interface will be used.\n" +
        "\n" +
        "--port - Port which the profiler agent listens. If not specified, then 10001 will be used.\n" +
        "\n" +
        "--reverse-proxy-path - Optional reverse HTTP proxy path.\n" +
        "Specify it, if you access the profiler agent through the reverse HTTP proxy.\n" +
        "\n" +
        "<command> is one of:\n" +
        "\n" +
        STATUS_COMMAND + "\n" +
        CAPTURE_MEMORY_SNAPSHOT_COMMAND + "\n" +
        CAPTURE_HPROF_SNAPSHOT_COMMAND + "\n" +
        CAPTURE_PERFORMANCE_SNAPSHOT_COMMAND + "\n" +
        START_SAMPLING_COMMAND + "\n" +
        START_ASYNC_SAMPLING_CPU_COMMAND + "\n" +
        START_ASYNC_SAMPLING_PERIODIC_COMMAND + "\n" +
        START_TRACING_COMMAND + "\n" +
        START_CALL_COUNTING_COMMAND + "\n" +
        STOP_CPU_PROFILING_COMMAND + "\n" +
        CLEAR_CPU_DATA_COMMAND + "\n" +
        START_ALLOC_HEAP_SAMPLING_PREFIX + "<S>\n" +
        "  // record object allocation with the heap sampling interval <S>;\n" +
        "  // for example, use \"" + START_ALLOC_HEAP_SAMPLING_PREFIX + "131072\" to sample each " +
        formatKilobytes(131072) + " of allocations\n" +
        START_ALLOC_RECORDING_PREFIX + "<N>,<B> [" + ALLOC_SAMPLED_OPTION + "] \n" +
        "  // record all objects with size >= <B> bytes, and only each <N>-th smaller object\n" +
        START_ALLOC_RECORDING_ALL_COMMAND + " [" + ALLOC_SAMPLED_OPTION + "] \n" +
        "  // record all objects; the same as \"" + START_ALLOC_RECORDING_PREFIX + "1,1\"\n" +
        START_ALLOC_RECORDING_ADAPTIVE_COMMAND + " [" + ALLOC_SAMPLED_OPTION + "] \n" +
        "  // record all objects with size >= " + formatKilobytes(4096) +
        ", and each " + 10 + "th smaller object;\n" +
        "  // the same as \"" + START_ALLOC_RECORDING_PREFIX + 10 + "," +
        4096 + "\"\n" +
        START_ALLOC_OBJECT_COUNTING_COMMAND + "\n" +
        "  // record object allocation in the object counting mode\n" +
        STOP_ALLOC_RECORDING_COMMAND + "\n" +
        CLEAR_ALLOC_DATA_COMMAND + "\n" +
        PRINT_ALLOC_OBJECT_COUNT_COMMAND + "\n" +
        "  // get total count of all objects created during object allocation recording\n" +
        PRINT_ALLOC_OBJECT_SIZE_COMMAND + "\n" +
        "  // get total size in bytes of all objects created during object allocation recording in full mode\n" +
        START_MONITOR_PROFILING_COMMAND + "\n" +
        STOP_MONITOR_PROFILING_COMMAND + "\n" +
        CLEAR_MONITOR_DATA_COMMAND + "\n" +
        START_STACK_TELEMETRY_COMMAND + "\n" +
        STOP_STACK_TELEMETRY_COMMAND + "\n" +
        FORCE_GC_COMMAND + "\n" +
        CLEAR_CHARTS_COMMAND + "\n" +
        "\n" +
        "Examples:\n" +
        "java -jar yjp-controller-api-redist.jar --host=localhost --port=10001 " + CAPTURE_MEMORY_SNAPSHOT_COMMAND + "\n" +
        "java -jar yjp-controller-api-redist.jar --host=localhost " + START_SAMPLING_COMMAND + "\n";
  }

  @NotNull
  private static String formatKilobytes(int bytes) {
    // Integer division truncates: 131072 gives "128 KB", 4096 gives "4 KB", and 1500 would give "1
    // KB".
    return bytes / 1024 + " KB";
  }

  /**
   * Handles exactly one command per run. Each error path prints to standard error and calls
   * System.exit(1), followed by return so no later step runs.
   */
  private static void runCommand(@NotNull Controller controller, @NotNull CommandLine cmd) {
    // The command is the first argument that is not a "--" option
    int commandIndex = -1;
    for (int i = 0; i < cmd.getArgumentCount(); ++i) {
      String arg = cmd.getArgument(i);
      // Options take the form "--name=value" and may come before the command in any number. For
      // example, "--host=h --port=1 status" gives commandIndex 2.
      if (!arg.startsWith("--")) {
        commandIndex = i;
        break;
      }
    }

    // -1 means every argument was an option, for example only "--port=10001".
    if (commandIndex == -1) {
      System.err.println("Command must be specified");
      System.exit(1);
      return;
    }

    // Lower-casing lets "START-SAMPLING" match as well. The parameter text after a prefix is also
    // lower-cased before it is parsed.
    String command = cmd.getArgument(commandIndex).toLowerCase();
    // Stays null unless alloc-sampled is given; the three recording commands pass it to setMode as
    // is.
    AllocationRecordingMode allocRecordingMode = null;

    // Only the allocation recording commands accept a trailing "alloc-sampled" argument
    for (int i = commandIndex + 1; i < cmd.getArgumentCount(); ++i) {
      String arg = cmd.getArgument(i);
      // Any argument after the command fails here unless the command is one of the three recording
      // forms and the argument is exactly alloc-sampled. "start-sampling --port=1" prints usage
      // and exits, while "start-alloc-recording-all alloc-sampled" sets SAMPLED_STACKS.
      if ((START_ALLOC_RECORDING_ALL_COMMAND.equals(command) ||
          START_ALLOC_RECORDING_ADAPTIVE_COMMAND.equals(command) ||
          command.startsWith(START_ALLOC_RECORDING_PREFIX)) && ALLOC_SAMPLED_OPTION.equals(arg)) {
        allocRecordingMode = AllocationRecordingMode.SAMPLED_STACKS;
      } else {
        cmd.printUsage(System.err);
        System.exit(1);
        return;
      }
    }


    if (CAPTURE_MEMORY_SNAPSHOT_COMMAND.equals(command)) {
      String localPath = controller.captureMemorySnapshot();
      System.out.println("Snapshot captured: " + localPath);
    } else if (CAPTURE_HPROF_SNAPSHOT_COMMAND.equals(command)) {
      String localPath = controller.captureHprofSnapshot();
      System.out.println("Snapshot captured: " + localPath);
    } else if (CAPTURE_PERFORMANCE_SNAPSHOT_COMMAND.equals(command)) {
      String localPath = controller.capturePerformanceSnapshot();
      System.out.println("Snapshot captured: " + localPath);
    } else if (START_SAMPLING_COMMAND.equals(command) ||
        START_CPU_SAMPLING_COMMAND.equals(command)) {
      // Both the listed name and its start-cpu- alias reach this branch. Each start command passes
      // new default CpuProfilingSettings.
      controller.startSampling(new CpuProfilingSettings());
      System.out.println("CPU sampling started");
    } else if (START_ASYNC_SAMPLING_CPU_COMMAND.equals(command)) {
      controller.startAsyncSamplingCpu(new CpuProfilingSettings());
      System.out.println("CPU sampling started (asynchronous, cpu)");
    } else if (START_ASYNC_SAMPLING_PERIODIC_COMMAND.equals(command)) {
      controller.startAsyncSamplingPeriodic(new CpuProfilingSettings());
      System.out.println("CPU sampling started (asynchronous, periodic)");
    } else if (START_TRACING_COMMAND.equals(command) ||
        START_CPU_TRACING_COMMAND.equals(command)) {
      controller.startTracing(new CpuProfilingSettings());
      System.out.println("CPU tracing started");
    } else if (START_CALL_COUNTING_COMMAND.equals(command) ||
        START_CPU_CALL_COUNTING_COMMAND.equals(command)) {
      controller.startCallCounting();
      System.out.println("Call counting started");
    } else if (STOP_CPU_PROFILING_COMMAND.equals(command)) {
      controller.stopCpuProfiling();
      System.out.println("CPU profiling stopped");
    } else if (CLEAR_CPU_DATA_COMMAND.equals(command)) {
      controller.clearCpuData();
      System.out.println("CPU profiling data cleared");
    } else if (START_ALLOC_RECORDING_ALL_COMMAND.equals(command)) {
      // A size limit of 1 and record-each of 1 record every object, as the usage text says this
      // equals start-alloc-recording=1,1.
      controller.startAllocationRecording(new AllocationRecordingSettings()
          .setMode(allocRecordingMode)
          .setSizeLimit(1)
          .setRecordEach(1));
      System.out.println("Allocation recording started (record all)");
    } else if (START_ALLOC_RECORDING_ADAPTIVE_COMMAND.equals(command)) {
      // Every object of at least 4096 bytes is recorded, plus every 10th smaller one. These
      // literals must stay in step with usageText.
      controller.startAllocationRecording(new AllocationRecordingSettings()
          .setMode(allocRecordingMode)
          .setSizeLimit(4096)
          .setRecordEach(10));
      System.out.println("Allocation recording started (recordEach=" + 10 + ", sizeLimit=" + 4096 + ")");
    } else if (command.startsWith(START_ALLOC_HEAP_SAMPLING_PREFIX)) {
      // Unparsable text yields the default -1, so it fails the check below along with any negative
      // number, while 0 passes. For example, "start-alloc-heap-sampling=131072" gives 131072.
      int heapSamplingInterval = StringUtil.parseInt(
          StringUtil.stripPrefix(command, START_ALLOC_HEAP_SAMPLING_PREFIX),
          -1);
      if (heapSamplingInterval < 0) {
        System.err.println("Error: invalid parameters of " + START_ALLOC_HEAP_SAMPLING_PREFIX + ": " +
            "heap sampling interval should be a non-negative number of bytes");
        cmd.printUsage(System.err);
        System.exit(1);
        return;
      }
      // Heap sampling sets its own mode and does not use allocRecordingMode; the argument loop
      // never sets that value for this command.
      controller.startAllocationRecording(new AllocationRecordingSettings()
          .setMode(AllocationRecordingMode.HEAP_SAMPLING)
          .setHeapSamplingInterval(heapSamplingInterval));
      System.out.println("Allocation recording started (heapSamplingInterval=" + heapSamplingInterval + ")");
    } else if (command.startsWith(START_ALLOC_RECORDING_PREFIX)) {
      // String.split drops trailing empty strings, so "10," yields one element and fails the
      // length check, as do "10" and "1,2,3". "10,4096" gives recordEach 10 (the first number) and
      // sizeLimit 4096 (the second).
      String[] params = StringUtil.stripPrefix(command, START_ALLOC_RECORDING_PREFIX)
          .split(",");
      Integer recordEach = params.length == 2 ? StringUtil.parseIntOrNull(params[0]) : null;
      Integer sizeLimit = params.length == 2 ? StringUtil.parseIntOrNull(params[1]) : null;
      // If either value is missing or unparsable, the whole command is rejected and no settings
      // are sent.
      if (recordEach == null || sizeLimit == null) {
        System.err.println("Error: invalid parameters of " + START_ALLOC_RECORDING_PREFIX + "");
        cmd.printUsage(System.err);
        System.exit(1);
        return;
      }
      controller.startAllocationRecording(new AllocationRecordingSettings()
          .setMode(allocRecordingMode)
          .setSizeLimit(sizeLimit)
          .setRecordEach(recordEach));
      System.out.println("Allocation recording started (recordEach=" + recordEach + ", sizeLimit=" + sizeLimit + ")");
    } else if (command.equals(START_ALLOC_OBJECT_COUNTING_COMMAND)) {
      controller.startAllocationRecording(new AllocationRecordingSettings()
          .setMode(AllocationRecordingMode.COUNTING));
      System.out.println("Allocation recording started (object counting)");
    } else if (STOP_ALLOC_RECORDING_COMMAND.equals(command)) {
      controller.stopAllocationRecording();
      System.out.println("Allocation recording stopped");
    } else if (CLEAR_ALLOC_DATA_COMMAND.equals(command)) {
      controller.clearAllocationData();
      System.out.println("Allocation data cleared");
    } else if (PRINT_ALLOC_OBJECT_COUNT_COMMAND.equals(command)) {
      // Prints only the number, with no label; the size command below makes its own separate
      // getTotalCreatedObjects call.
      System.out.println(controller.getTotalCreatedObjects().getCount());
    } else if (PRINT_ALLOC_OBJECT_SIZE_COMMAND.equals(command)) {
      System.out.println(controller.getTotalCreatedObjects().getSize());
    } else if (START_MONITOR_PROFILING_COMMAND.equals(command)) {
      controller.startMonitorProfiling();
      System.out.println("Monitor profiling started");
    } else if (STOP_MONITOR_PROFILING_COMMAND.equals(command)) {
      controller.stopMonitorProfiling();
      System.out.println("Monitor profiling stopped");
    } else if (CLEAR_MONITOR_DATA_COMMAND.equals(command)) {
      controller.clearMonitorData();
      System.out.println("Monitor data cleared");
    } else if (FORCE_GC_COMMAND.equals(command)) {
      controller.forceGc();
      System.out.println("GC forced");
    } else if (START_STACK_TELEMETRY_COMMAND.equals(command) ||
        ENABLE_STACK_TELEMETRY_COMMAND.equals(command)) {
      controller.startStackTelemetry();
      System.out.println("Stack telemetry started");
    } else if (STOP_STACK_TELEMETRY_COMMAND.equals(command) ||
        DISABLE_STACK_TELEMETRY_COMMAND.equals(command)) {
      controller.stopStackTelemetry();
      System.out.println("Stack telemetry stopped");
    } else if (CLEAR_CHARTS_COMMAND.equals(command)) {
      controller.clearCharts();
      System.out.println("Telemetry charts cleared");
    } else if (STATUS_COMMAND.equals(command) ||
        PRINT_CURRENT_STATUS_COMMAND.equals(command)) {
      // Prints the agent address first, then the process identity, then one line per profiling
      // kind.
      InetSocketAddress address = controller.getAddress();

      System.out.println("Host: " + address.getHostString());
      System.out.println("Agent port: " + address.getPort());

      Status status = controller.getStatus();

      System.out.println("PID: " + status.getPid());
      System.out.println("Name: " + status.getAppName());
      System.out.println();

      if (status.isAllocationRecording()) {
        AllocationRecordingSettings settings = status.getAllocationRecordingSettings();
        AllocationRecordingMode mode = settings.getMode();
        String str = null;
        // A null mode still prints "on", but with no detail in parentheses.
        if (mode != null) {
          switch (mode) {
            case COUNTING:
              str = "object counting";
              break;
            case EXACT_STACKS:
            // Both stack modes share one text and differ only in the word "sampled" or "exact".
            case SAMPLED_STACKS:
              str = (mode == AllocationRecordingMode.SAMPLED_STACKS ? "sampled" : "exact") +
                  " stacks, " +
                  "recordEach=" + settings.getRecordEach() + ", " +
                  "sizeLimit=" + settings.getSizeLimit();
              break;
            case HEAP_SAMPLING:
              str = "heap sampling, " +
                  "heapSamplingInterval=" + settings.getHeapSamplingInterval();
              break;
          }
        }
        System.out.println("Allocation recording: on" +
            (str == null ? "" : " (" + str + ")"));
      } else {
        System.out.println("Allocation recording: off");
      }

      // Only one CPU mode line is printed, checked in this order, so if several flags were set,
      // tracing would win over sampling and so on.
      if (status.isTracing()) {
        System.out.println("CPU profiling: on (tracing)");
      } else if (status.isSampling()) {
        System.out.println("CPU profiling: on (sampling)");
      } else if (status.isAsyncSamplingCpu()) {
        System.out.println("CPU profiling: on (asynchronous CPU sampling)");
      } else if (status.isAsyncSamplingPeriodic()) {
        System.out.println("CPU profiling: on (asynchronous periodic sampling)");
      } else if (status.isCallCounting()) {
        System.out.println("CPU profiling: on (call counting)");
      } else {
        System.out.println("CPU profiling: off");
      }

      if (status.isMonitorProfiling()) {
        System.out.println("Monitor profiling: on");
      } else {
        System.out.println("Monitor profiling: off");
      }

      if (status.isStackTelemetry()) {
        System.out.println("Stack telemetry: on");
      } else {
        System.out.println("Stack telemetry: off");
      }

      if (status.isExceptionProfiling()) {
        System.out.println("Exception profiling: on");
      } else {
        System.out.println("Exception profiling: off");
      }

      // Printed as a raw true or false, unlike the on/off lines above.
      System.out.println("Deadlock detected: " + status.isDeadlockDetected());

    } else {
      // The printed command is the lower-cased form.
      System.err.println("Unknown command \"" + command + "\"");
      cmd.printUsage(System.err);
      System.exit(1);
      return;
    }
  }

  @NotNull
  private static Controller createController(@NotNull CommandLine cmd) {
    // Defaults are the loopback interface's IP address as text and port 10001, matching the usage
    // text.
    String host = cmd.getOption("--host", InetAddress.getLoopbackAddress().getHostAddress());
    int port = cmd.getIntOption("--port", 10001);
    // Null when the option is absent; it is passed to the builder as is.
    String reverseProxyPath = cmd.getOptionOrNull("--reverse-proxy-path");

    // The agent's certificate is self-signed
    return Controller.newBuilder().host(host).port(port).reverseProxyPath(reverseProxyPath)
        .trustAllSslCertificates(true).build();
  }

  public static void main(String[] args) {
    CommandLine cmd = new CommandLine(args);
    cmd.setUsage(usageText());
    // With no arguments, usage goes to standard error and main returns normally, so the exit
    // status is 0 rather than 1.
    if (cmd.isEmpty()) {
      cmd.printUsage(System.err);
      return;
    }

    Controller controller;
    // An ArgumentException thrown while the controller is built from the options prints only its
    // message, without usage, and exits with 1.
    try {
      controller = createController(cmd);
    } catch (CommandLine.ArgumentException e) {
      System.err.println(e.getMessage());
      System.exit(1);
      return;
    }

    // Exceptions thrown by the controller calls in runCommand are not caught here and propagate
    // out of main.
    runCommand(controller, cmd);
  }
}
