package com.briberex.kettlemind.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A click listener that drops clicks on the same view arriving within minIntervalMs of the last
 * accepted one, so a double tap acts once.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {

  private final long minIntervalMs;
  /**
   * Weak keys let views be collected along with their screens.
   */
  private final Map<View, Long> lastClickMap = new WeakHashMap<>();

  public DebouncedOnClickListener(long minIntervalMs) {
    this.minIntervalMs = minIntervalMs;
  }

  public abstract void onDebouncedClick(View v);

  @Override
  public final void onClick(View clickedView) {
    Long previous = lastClickMap.get(clickedView);
    // Uptime is not moved by wall-clock changes.
    long now = SystemClock.uptimeMillis();
    // The comparison is strictly greater, so a click exactly minIntervalMs later is dropped.
    // Dropped clicks do not restart the window.
    if (previous == null || now - previous > minIntervalMs) {
      lastClickMap.put(clickedView, now);
      onDebouncedClick(clickedView);
    }
  }
}
