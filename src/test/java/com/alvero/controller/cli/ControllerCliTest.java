/*
 * Runs the command-line controller against one agent server. Commands that should succeed run in
 * this JVM with System.out redirected, so their printed text can be matched. Failing cases run as
 * separate java processes, and their exit code and merged output are checked. The commands in
 * commandsShowInStatus build on one another and end by stopping CPU profiling and allocation
 * recording.
 */
package com.alvero.controller.cli;

import com.alvero.stubs.AgentStandIn;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ControllerCliTest {
  private static int ourPort;

  @BeforeClass
  public static void startAgent() throws Exception {
    ourPort = AgentStandIn.start(0, null, "CliTest");
  }

  private static String run(String... command) {
    List<String> args = new ArrayList<String>();
    // The port option comes first, followed by the command words.
    args.add("--port=" + ourPort);
    args.addAll(Arrays.asList(command));
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer at once. The finally block restores the real
    // stream even if main throws.
    System.setOut(new PrintStream(bytes, true));
    try {
      ControllerCli.main(args.toArray(new String[0]));
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }

  @Test
  public void commandsShowInStatus() {
    run("start-sampling");
    String status = run("status");
    assertTrue(status, status.contains("Agent port: " + ourPort));
    assertTrue(status, status.contains("Name: CliTest"));
    assertTrue(status, status.contains("CPU profiling: on (sampling)"));

    // The status line shows that 10,4096 becomes recordEach 10 and sizeLimit 4096, and
    // alloc-sampled selects sampled stacks.
    run("start-alloc-recording=10,4096", "alloc-sampled");
    assertTrue(run("status").contains("Allocation recording: on (sampled stacks, recordEach=10, sizeLimit=4096)"));
    run("start-alloc-heap-sampling=131072");
    assertTrue(run("status").contains("Allocation recording: on (heap sampling, heapSamplingInterval=131072)"));

    String captured = run("capture-memory-snapshot");
    // 19 is the length of "Snapshot captured: ", so the substring starts at the path, and the rest
    // of that first line is the path.
    String path = captured.substring(captured.indexOf("Snapshot captured: ") + 19).split("\n")[0].trim();
    assertTrue(path, new File(path).isFile());

    run("stop-cpu-profiling");
    run("stop-alloc-recording");
    status = run("status");
    assertTrue(status, status.contains("CPU profiling: off"));
    assertTrue(status, status.contains("Allocation recording: off"));
  }

  @Test
  public void badArgumentsExitWithMessage() throws Exception {
    assertExit(1, "Unknown command \"no-such-command\"", "no-such-command");
    assertExit(1, "invalid parameters of start-alloc-recording=", "start-alloc-recording=x");
    assertExit(1, "heap sampling interval should be a non-negative number", "start-alloc-heap-sampling=-5");
    // The port is not a number, so the command fails and the message quotes the bad value.
    assertExit(1, "Invalid value of --port: \"abc\"", "--port=abc", "status");
    // A valid port with a surplus argument after force-gc exits with 1 and prints the usage, which
    // lists the commands.
    assertExit(1, "<command> is one of:", "--port=" + ourPort, "force-gc", "extra");
  }

  // Runs the controller in a child JVM, since errors end it with System.exit
  private static void assertExit(int code, String expected, String... args) throws Exception {
    // The child uses the test JVM's own java binary and class path so that it can load
    // ControllerCli.
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), ControllerCli.class.getName()));
    command.addAll(Arrays.asList(args));
    // Stderr is merged into stdout, so text printed to either can be matched and only one pipe
    // needs draining.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The output is read to the end before waitFor, so a child that fills its pipe buffer cannot
    // block forever.
    try (InputStream in = process.getInputStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        output.write(buffer, 0, n);
      }
    }
    String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
    // The full output is the assertion message, so it is shown when the exit code differs.
    assertEquals(text, code, process.waitFor());
    assertTrue(text, text.contains(expected));
  }
}
