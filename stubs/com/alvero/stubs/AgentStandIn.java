/*
 * Stand-in for the profiler agent, not a part of the product. It answers the agent's JSON API over
 * HTTPS from state it keeps, so that the controllers can run here; it profiles nothing. Snapshots are
 * plain text (status, threads, heap usage), HPROF snapshots are the JVM's own heap dumps, and the
 * total created objects are the JVM's class histogram totals, the nearest it can measure without the
 * native agent. Its TLS key is made at start with the JDK's keytool.
 */
package com.alvero.stubs;

import com.alvero.Constants;
import com.alvero.controller.client.ApiClient;
import com.alvero.runtime.Agent;
import com.alvero.util.cli.CommandLine;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentStandIn implements HttpHandler {
  private static final String[] CPU_FLAGS = {"sampling", "tracing", "callCounting", "asyncSamplingCpu", "asyncSamplingPeriodic"};

  @NotNull
  private final String myAppName;
  private final JsonObject myFlags = new JsonObject();
  @Nullable
  private JsonObject myAllocationRecordingSettings;
  private String myTriggers = "";
  private final JsonObject myProbeActivityModes = new JsonObject();
  private final List<String> myGenerations = new ArrayList<String>();

  private AgentStandIn(@NotNull String appName) {
    myAppName = appName;
  }

  /** Usage: [--port=N] [--reverse-proxy-path=P] [main class [args...]] */
  public static void main(String[] args) throws Exception {
    int first = 0;
    while (first < args.length && args[first].startsWith("--")) {
      first++;
    }
    CommandLine cmd = new CommandLine(Arrays.copyOf(args, first));
    Class<?> mainClass = first < args.length ? Class.forName(args[first]) : null;
    int port = start(cmd.getIntOption("--port", Constants.DEFAULT_PORTS[0]), cmd.getOptionOrNull("--reverse-proxy-path"),
        mainClass != null ? mainClass.getSimpleName() : AgentStandIn.class.getSimpleName());
    System.out.println("Agent stand-in listens on port " + port);
    if (mainClass != null) {
      // The server's thread would keep this JVM alive after the application ends
      int exitCode = 0;
      try {
        mainClass.getMethod("main", String[].class).invoke(null, (Object)Arrays.copyOfRange(args, first + 1, args.length));
      } catch (InvocationTargetException e) {
        e.getCause().printStackTrace();
        exitCode = 1;
      }
      System.exit(exitCode);
    }
  }

  /** Starts serving on the loopback address and publishes the port; 0 takes a free one. */
  public static int start(int port, @Nullable String reverseProxyPath, @NotNull String appName) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
    // The same base path as the client builds
    String basePath = ApiClient.builder().setHost("").setReverseProxyPath(reverseProxyPath).build().buildBasePath();
    server.createContext(basePath + "/", new AgentStandIn(appName));
    server.start();
    int actualPort = server.getAddress().getPort();
    System.setProperty("alvero.agent.port", String.valueOf(actualPort));
    return actualPort;
  }

  @NotNull
  private static SSLContext createSslContext() throws Exception {
    File dir = Files.createTempDirectory("agent-stand-in").toFile();
    File keyStoreFile = new File(dir, "key.p12");
    char[] password = UUID.randomUUID().toString().toCharArray();
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
        "-genkeypair", "-keyalg", "RSA", "-alias", "agent", "-dname", "CN=localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
        "-storepass", new String(password), "-keypass", new String(password)).inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed");
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      keyStore.load(in, password);
    }
    keyStoreFile.delete();
    dir.delete();
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
    JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    System.out.println(method + " " + body);
    int code = 200;
    String text;
    try {
      JsonElement answer = answer(method, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
      if (answer == null) {
        code = 404;
        text = "Unknown method: " + method;
      } else {
        text = answer.toString();
      }
    } catch (Exception e) {
      code = 500;
      text = e.toString();
    }
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Nullable
  private JsonElement answer(@NotNull String method, @NotNull JsonObject params) throws Exception {
    JsonObject result = new JsonObject();
    switch (method) {
      case "getStatus":
        return getStatus();
      case "startSampling":
      case "startTracing":
      case "startCallCounting":
      case "startAsyncSamplingCpu":
      case "startAsyncSamplingPeriodic":
      case "stopCpuProfiling":
        // sets the started flag alone; "cpuProfiling" is none of them, so stopping clears all
        for (String flag : CPU_FLAGS) {
          myFlags.addProperty(flag, flag.equals(flagOf(method)));
        }
        return result;
      case "startAllocationRecording":
        if (!params.has("mode")) {
          params.addProperty("mode", "exactStacks");
        }
        myAllocationRecordingSettings = params;
        // fall through
      case "startMonitorProfiling":
      case "startStackTelemetry":
      case "startExceptionProfiling":
        myFlags.addProperty(flagOf(method), true);
        return result;
      case "stopAllocationRecording":
      case "stopMonitorProfiling":
      case "stopStackTelemetry":
      case "stopExceptionProfiling":
        myFlags.addProperty(flagOf(method), false);
        return result;
      case "capturePerformanceSnapshot":
        return capture(Constants.SNAPSHOT_FILE_EXTENSION, getStatus() + "\n\n" + threadDump());
      case "captureMemorySnapshot":
        return capture(Constants.SNAPSHOT_FILE_EXTENSION, getStatus() + "\n\nHeap: " +
            ManagementFactory.getMemoryMXBean().getHeapMemoryUsage() + "\nGenerations: " + myGenerations);
      case "captureHprofSnapshot":
        return capture(Constants.HPROF_SNAPSHOT_FILE_EXTENSION, null);
      case "forceGc":
        System.gc();
        return result;
      case "getJvmTelemetry":
        result.addProperty("totalHeapSize", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
        return result;
      case "getTotalCreatedObjects":
        String[] totals = classHistogramTotals();
        result.addProperty("count", Long.parseLong(totals[1]));
        result.addProperty("size", Long.parseLong(totals[2]));
        return result;
      case "setTriggers":
        String triggers = params.get("triggers").getAsString();
        boolean append = params.has("append") && params.get("append").getAsBoolean();
        myTriggers = append && !myTriggers.isEmpty() ? myTriggers + "\n" + triggers : triggers;
        return result;
      case "getTriggers":
        result.addProperty("triggers", myTriggers);
        return result;
      case "setProbeActivityModes":
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
          myProbeActivityModes.add(entry.getKey(), entry.getValue());
        }
        return result;
      case "getProbeActivityModes":
        return myProbeActivityModes;
      case "advanceGeneration":
        myGenerations.add(params.has("description") ? params.get("description").getAsString() : "");
        return result;
      case "clearAllocationData":
        myGenerations.clear();
        return result;
      case "clearCpuData":
      case "clearMonitorData":
      case "clearExceptions":
      case "clearCharts":
      case "clearEventTables":
        // no such data is kept here
        return result;
      default:
        return null;
    }
  }

  /** "startAsyncSamplingCpu" gives "asyncSamplingCpu". */
  @NotNull
  private static String flagOf(@NotNull String method) {
    String name = method.replaceFirst("^(start|stop)", "");
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  @NotNull
  private JsonObject getStatus() {
    JsonObject status = myFlags.deepCopy();
    status.addProperty("pid", pid());
    status.addProperty("appName", myAppName);
    if (myAllocationRecordingSettings != null) {
      status.add("allocationRecordingSettings", myAllocationRecordingSettings);
    }
    status.addProperty("deadlockDetected", ManagementFactory.getThreadMXBean().findDeadlockedThreads() != null);
    return status;
  }

  private static int pid() {
    String name = ManagementFactory.getRuntimeMXBean().getName();
    return Integer.parseInt(name.substring(0, name.indexOf('@')));
  }

  @NotNull
  private static String threadDump() {
    StringBuilder sb = new StringBuilder();
    for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
      sb.append(info);
    }
    return sb.toString();
  }

  /** "Total", object count and byte size of the live heap. */
  @NotNull
  private static String[] classHistogramTotals() throws Exception {
    String histogram = (String)ManagementFactory.getPlatformMBeanServer().invoke(
        new ObjectName("com.sun.management:type=DiagnosticCommand"), "gcClassHistogram",
        new Object[]{new String[0]}, new String[]{String[].class.getName()});
    String[] lines = histogram.trim().split("\n");
    return lines[lines.length - 1].trim().split("\\s+");
  }

  /** Writes the text, or a heap dump when it is null, and answers the path. */
  @NotNull
  private JsonObject capture(@NotNull String extension, @Nullable String text) throws IOException {
    File dir = Constants.SNAPSHOT_DIR;
    dir.mkdirs();
    File file = Agent.suggestSnapshotFile(Agent.DEFAULT_SNAPSHOT_NAME_FORMAT, dir, myAppName, pid(), extension);
    if (text != null) {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    } else {
      ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getAbsolutePath(), true);
    }
    JsonObject result = new JsonObject();
    result.addProperty("path", file.getAbsolutePath());
    return result;
  }
}
