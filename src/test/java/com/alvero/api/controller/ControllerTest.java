/*
 * Checks the builder-made Controller and ApiClient against an HTTPS agent server started once for
 * the class. The tests cover trigger text, probe activity modes, self() with a reverse-proxy path,
 * and transport errors. Each call builds a new controller, but every controller sees the same
 * server's state.
 */
package com.alvero.api.controller;

import com.alvero.api.ProbeActivityMode;
import com.alvero.controller.client.ApiClient;
import com.alvero.stubs.AgentStandIn;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ControllerTest {
  private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
  private static int ourPort;

  @BeforeClass
  public static void startAgent() throws Exception {
    ourPort = AgentStandIn.start(0, null, "ApiTest");
  }

  private static Controller controller() {
    // Without trusting all certificates, requests to this server fail with UncheckedIOException,
    // as transportErrors checks.
    return Controller.newBuilder().host(HOST).port(ourPort).trustAllSslCertificates(true).build();
  }

  @Test
  public void triggersAreSetAndAppended() {
    Controller controller = controller();
    // append=false replaces the triggers and true adds after a newline. So "first" then "second"
    // gives "first\nsecond", and the later call with false leaves only "third".
    controller.setTriggers("first", false);
    controller.setTriggers("second", true);
    assertEquals("first\nsecond", controller.getTriggers());
    controller.setTriggers("third", false);
    assertEquals("third", controller.getTriggers());
  }

  @Test
  public void probeActivityModesRoundTrip() {
    Map<String, ProbeActivityMode> modes = new HashMap<String, ProbeActivityMode>();
    // Keys are probe class names, and the map read back must equal the map that was sent.
    modes.put("com.example.Probe", ProbeActivityMode.AUTO);
    modes.put("com.example.Other", ProbeActivityMode.OFF);
    controller().setProbeActivityModes(modes);
    assertEquals(modes, controller().getProbeActivityModes());
    // Gson writes the enum in lowercase, so AUTO goes over the wire as "auto".
    assertEquals("\"auto\"", ApiClient.gson.toJson(ProbeActivityMode.AUTO));
  }

  @Test
  public void selfAndReverseProxyPathReachTheAgent() throws Exception {
    // A second server under the base path /p. The assertion below checks that self() reaches this
    // port, the one started last, and not the class's server.
    int port = AgentStandIn.start(0, "/p", "SelfTest");
    Controller self = Controller.newBuilder().self().reverseProxyPath("/p").trustAllSslCertificates(true).build();
    assertEquals(port, self.getAddress().getPort());
    assertEquals("SelfTest", self.getStatus().getAppName());

    // A request without the /p path misses that server's context and gets status 404.
    ControllerException e = assertThrows(ControllerException.class,
        () -> Controller.newBuilder().host(HOST).port(port).trustAllSslCertificates(true).build().getStatus());
    assertTrue(e.getMessage(), e.getMessage().contains("status=404"));
  }

  @Test
  public void transportErrors() {
    ApiClient client = ApiClient.builder().setHost(HOST).setPort(ourPort).setTrustAllSslCertificates(true).build();
    // An unknown method gives a ControllerException whose message carries both the status and the
    // full request URI.
    ControllerException e = assertThrows(ControllerException.class, () -> client.request("noSuchMethod", null));
    assertTrue(e.getMessage(), e.getMessage().contains("status=404"));
    assertTrue(e.getMessage(), e.getMessage().contains("uri=https://" + HOST + ":" + ourPort + "/yjp/api/v1/noSuchMethod"));

    // Certificates are checked unless a caller trusts all
    assertThrows(UncheckedIOException.class, () -> Controller.newBuilder().host(HOST).port(ourPort).build().getStatus());
    assertThrows(UncheckedIOException.class,
        () -> ApiClient.builder().setHost(HOST).setPort(ourPort).build().request("getStatus", null));

    // 65536 is one past the largest TCP port, so build() itself rejects it.
    assertThrows(IllegalArgumentException.class, () -> Controller.newBuilder().host(HOST).port(65536).build());
  }
}
