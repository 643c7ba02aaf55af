/*
 * Polls the system property that holds the agent's port, every 100 ms until the timeout passes,
 * and turns its value into a socket address on the loopback interface.
 */
package com.alvero.controller;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the profiler agent loaded into this JVM.
 */
public final class AgentLocator {
  /** Published by the agent once it listens. */
  private static final String AGENT_PORT_PROPERTY = "alvero.agent.port";

  private AgentLocator() {}

  @NotNull
  public static InetSocketAddress findAgentAddress(int timeoutMs) {
    // The property is read before the deadline is checked, so with a timeout of 0 it is still read
    // once before the method throws.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      String port = System.getProperty(AGENT_PORT_PROPERTY);
      if (port != null) {
        // A non-numeric value throws NumberFormatException, and a number outside 0 to 65535 makes
        // InetSocketAddress throw IllegalArgumentException.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
      }
      if (System.currentTimeMillis() >= deadline) {
        throw new IllegalStateException("No profiler agent is loaded in this JVM");
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Sets the interrupt flag again so callers further up can still see the interrupt.
        Thread.currentThread().interrupt();
        throw new IllegalStateException("Interrupted while waiting for the profiler agent", e);
      }
    }
  }
}
