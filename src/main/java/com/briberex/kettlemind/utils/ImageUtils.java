package com.briberex.kettlemind.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class ImageUtils {

  private static final String TAG = ImageUtils.class.getSimpleName();

  /**
   * The app drawable called name (a ".png" ending is ignored). Null when there is none (Glide then
   * shows its placeholder or nothing).
   */
  public static Drawable getImagePng(String name, Context context) {
    if (name == null || context == null) return null;
    // Only a lowercase ".png" suffix is removed, so "badge.png" and "badge" find the same
    // drawable.
    String base = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
    int resId = context.getResources().getIdentifier(base, "drawable", context.getPackageName());
    // getIdentifier returns 0 when no drawable has this name.
    if (resId == 0) {
      Log.w(TAG, "getImagePng: no image " + base);
      return null;
    }
    return ContextCompat.getDrawable(context, resId);
  }
}
