/*
 * Exercises com.alvero.api.Controller, whose getStatus returns a long of bit flags. All tests
 * share one HTTPS agent server, started once for the class on a free loopback port. Flags stay set
 * on that shared server from test to test and JUnit's order is not fixed, so every test that
 * starts a mode stops it again.
 */
package com.alvero.api;

import com.alvero.api.controller.AllocationRecordingMode;
import com.alvero.api.controller.AllocationRecordingSettings;
import com.alvero.stubs.AgentStandIn;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@SuppressWarnings("deprecation")
public class ControllerTest {
  private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
  private static int ourPort;
  private static Controller ourController;

  @BeforeClass
  public static void startAgent() throws Exception {
    // Port 0 lets the server pick a free port. Null means no reverse-proxy path, and "WrapperTest"
    // becomes the session name that the status-flags test expects.
    ourPort = AgentStandIn.start(0, null, "WrapperTest");
    ourController = new Controller(HOST, ourPort);
  }

  @Test
  public void allocationOptionsReachTheAgent() {
    // The options are a comma-separated list, and the assertions below read them back as mode
    // sampledStacks, sizeLimit 100 and recordEach 5.
    ourController.startAllocationRecording("sampledStacks, sizeLimit=100, recordEach=5");
    assertTrue(Controller.isAllocationRecording(ourController.getStatus()));
    // A second client, built with the builder API, reads the same server's status as typed
    // settings. This checks that the option string arrived as separate fields.
    AllocationRecordingSettings settings = com.alvero.api.controller.Controller.newBuilder().host(HOST).port(ourPort)
        .trustAllSslCertificates(true).build().getStatus().getAllocationRecordingSettings();
    assertEquals(AllocationRecordingMode.SAMPLED_STACKS, settings.getMode());
    assertEquals(Integer.valueOf(100), settings.getSizeLimit());
    assertEquals(Integer.valueOf(5), settings.getRecordEach());
    ourController.stopAllocationRecording();
    assertFalse(Controller.isAllocationRecording(ourController.getStatus()));
  }

  @Test
  public void statusFlagsTellModesApart() {
    assertEquals("WrapperTest", ourController.getSessionName());

    // Null settings still start plain sampling: the CPU bit is on, and the tracing, call-counting
    // and async bits are off.
    ourController.startSampling(null);
    long status = ourController.getStatus();
    assertTrue(Controller.isCpuProfiling(status) && Controller.isSampling(status));
    assertFalse(Controller.isAsyncSamplingCpu(status) || Controller.isTracing(status) || Controller.isCallCounting(status));

    // Starting a different CPU mode replaces the current one instead of adding to it, so the
    // sampling check turns false after each switch.
    ourController.startAsyncSamplingCpu(null);
    status = ourController.getStatus();
    assertTrue(Controller.isAsyncSamplingCpu(status));
    assertFalse(Controller.isSampling(status));

    ourController.startTracing(null);
    status = ourController.getStatus();
    assertTrue(Controller.isTracing(status));
    assertFalse(Controller.isSampling(status) || Controller.isCallCounting(status));

    ourController.startCallCounting();
    status = ourController.getStatus();
    assertTrue(Controller.isCallCounting(status));
    assertFalse(Controller.isSampling(status) || Controller.isTracing(status));

    // CPU profiling is stopped first, so the check below sees the CPU bit clear while the other
    // three modes are on. The deadlock flag is expected to be off.
    ourController.stopCpuProfiling();
    ourController.startMonitorProfiling();
    ourController.startStackTelemetry();
    ourController.startExceptionProfiling();
    status = ourController.getStatus();
    assertFalse(Controller.isCpuProfiling(status) || Controller.isDeadlockDetected(status));
    assertTrue(Controller.isMonitorProfiling(status) && Controller.isStackTelemetry(status) &&
        Controller.isExceptionProfiling(status));
    ourController.stopMonitorProfiling();
    ourController.stopStackTelemetry();
    ourController.stopExceptionProfiling();
  }

  @Test
  public void hprofSnapshotIsWritten() {
    // SNAPSHOT_HPROF asks for a heap dump. The returned path must end in .hprof and the file must
    // exist.
    String path = ourController.captureSnapshot(Controller.SNAPSHOT_HPROF);
    assertTrue(path, path.endsWith(".hprof") && new File(path).isFile());
  }

  @Test
  public void forceGcReportsHeapBeforeAndAfter() {
    // Exactly two values are expected, and both must be positive.
    long[] sizes = ourController.forceGc();
    assertEquals(2, sizes.length);
    assertTrue(sizes[0] > 0 && sizes[1] > 0);
  }

  @Test
  public void badArgumentsAreRejected() {
    // Each case must fail with IllegalArgumentException: an unknown option name, a negative
    // recordEach, a non-numeric sizeLimit, and snapshot kind 2.
    assertThrows(IllegalArgumentException.class, () -> ourController.startAllocationRecording("noSuchOption"));
    assertThrows(IllegalArgumentException.class, () -> ourController.startAllocationRecording("recordEach=-1"));
    assertThrows(IllegalArgumentException.class, () -> ourController.startAllocationRecording("sizeLimit=x"));
    assertThrows(IllegalArgumentException.class, () -> ourController.captureSnapshot(2));
  }
}
