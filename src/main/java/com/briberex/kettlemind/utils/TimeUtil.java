package com.briberex.kettlemind.utils;

import java.util.TimeZone;

/**
 * Day numbers count whole days since 1970-01-01 in the device's time zone, so a new day starts at
 * local midnight.
 */
public class TimeUtil {

  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  public static long getUnixDayNumber() {
    return getUnixDayNumber(System.currentTimeMillis());
  }

  public static long getUnixDayNumber(long millis) {
    // The offset includes daylight saving at that instant. At UTC+2, 23:00 UTC already falls on
    // the next local day.
    long local = millis + TimeZone.getDefault().getOffset(millis);
    // floorDiv keeps times before 1970 on the earlier day: -1 ms gives day -1, not 0.
    return Math.floorDiv(local, DAY_MILLIS);
  }

  public static long getUnixSeconds() {
    // Fractions of a second are dropped.
    return System.currentTimeMillis() / 1000L;
  }
}
