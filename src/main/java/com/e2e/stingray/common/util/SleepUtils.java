package com.e2e.stingray.common.util;

public class SleepUtils {
  /**
   * Sleeps for the given time; an interrupt ends the sleep early and is kept on the thread.
   */
  public static void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
