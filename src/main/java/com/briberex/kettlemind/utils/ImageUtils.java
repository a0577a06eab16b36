package com.briberex.kettlemind.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

  private static final String TAG = ImageUtils.class.getSimpleName();

  /**
   * The image called name: the app drawable of that name if there is one, else the asset
   * "name.png". Null when neither exists (Glide then shows its placeholder or nothing).
   */
  public static Drawable getImagePng(String name, Context context) {
    if (name == null || context == null) return null;
    String base = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
    int resId = context.getResources().getIdentifier(base, "drawable", context.getPackageName());
    if (resId != 0) {
      return ContextCompat.getDrawable(context, resId);
    }
    InputStream in = null;
    try {
      in = context.getAssets().open(base + ".png");
      return Drawable.createFromStream(in, base);
    } catch (IOException e) {
      Log.w(TAG, "getImagePng: no image " + base);
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }
  }
}
