package com.briberex.kettlemind.utils;

import android.graphics.Color;
import android.util.Log;

public class ColorUtils {

  private static final String TAG = ColorUtils.class.getSimpleName();

  /**
   * Turns a hex colour ("ff336699", "336699", "#336699"; leading zeros may be missing, an alpha
   * byte is ignored) into "r,g,b" with decimal channels, e.g. "51,102,153". Unparsable input
   * gives "0,0,0".
   */
  public static String getRGB(String hex) {
    int rgb = 0;
    if (hex != null) {
      String value = hex.trim();
      if (value.startsWith("#")) value = value.substring(1);
      try {
        // Parsing as long lets 8-digit values with alpha above 7fffffff parse. The mask keeps the
        // low 24 bits, e.g. ff336699 becomes 336699. More than 16 hex digits overflow and give
        // "0,0,0".
        rgb = (int) (Long.parseLong(value, 16) & 0xFFFFFFL);
      } catch (NumberFormatException e) {
        Log.w(TAG, "getRGB: not a hex colour: " + hex);
      }
    }
    return Color.red(rgb) + "," + Color.green(rgb) + "," + Color.blue(rgb);
  }

  /**
   * The same colour with its alpha multiplied by factor (0..1).
   */
  public static int adjustAlpha(int color, float factor) {
    int alpha = Math.round(Color.alpha(color) * factor);
    // The clamp covers factors outside 0..1. For example, alpha 255 × 0.5 rounds to 128.
    alpha = Math.max(0, Math.min(255, alpha));
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }
}
