/*
 * Starts CPU sampling through a controller built with self(), sums a million string hashes as work
 * to measure, then prints the sampling flag and the snapshot call's result before stopping CPU
 * profiling.
 */
package com.alvero.example;

import com.alvero.api.controller.Controller;
import com.alvero.api.controller.CpuProfilingSettings;

/**
 * Profiles its own JVM through the agent loaded into it.
 */
public class SelfProfilingExample {
  public static void main(String[] args) {
    Controller controller = Controller.newBuilder().self().trustAllSslCertificates(true).build();
    controller.startSampling(new CpuProfilingSettings());

    long sum = 0;
    for (int i = 0; i < 1000000; i++) {
      sum += Integer.toString(i).hashCode();
    }
    System.out.println("Work done: " + sum);

    System.out.println("Sampling: " + controller.getStatus().isSampling());
    System.out.println("Snapshot: " + controller.capturePerformanceSnapshot());
    controller.stopCpuProfiling();
  }
}
