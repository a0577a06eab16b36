/*
 * Reads theme colors and stores the chosen theme. Colors come either from the context's current
 * theme by attribute, or from a style looked up by its string name through getStyle. The selected
 * theme value is only stored in and read from the AppPreferences singleton, and applying it to a
 * context is left to the caller.
 */
package com.briberex.kettlemind.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.briberex.kettlemind.R;
import com.briberex.kettlemind.preferences.AppPreferences;

public class ThemeUtils {

  /**
   * resolveAttribute follows references to the final value, so data holds the color int. If the
   * attribute does not resolve, data keeps its default of 0.
   */
  public static int getThemeColorPrimary(Context context) {
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
    return typedValue.data;
  }

  public static int getThemeColorPrimaryDark(Context context) {
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
    return typedValue.data;
  }

  public static int getThemeColorAccent(Context context) {
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    return typedValue.data;
  }

  /**
   * Reads the attribute from the named style rather than from the current theme, and falls back to
   * km_primary when the style does not define it.
   */
  public static int getThemeColorPrimary(Context context, String style) {
    int styleRes = getStyle(context, style);
    int[] attrs = new int[]{R.attr.colorPrimary};
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(styleRes, attrs);
    int result = typedArray.getColor(0, context.getResources().getColor(R.color.km_primary));
    // The TypedArray goes back to the framework's pool, so it has to be read before this call and
    // not used afterwards.
    typedArray.recycle();
    return result;
  }

  public static int getThemeColorPrimaryDark(Context context, String style) {
    int styleRes = getStyle(context, style);
    int[] attrs = new int[]{R.attr.colorPrimaryDark};
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(styleRes, attrs);
    int result = typedArray.getColor(0, context.getResources().getColor(R.color.km_primary));
    typedArray.recycle();
    return result;
  }

  public static int getThemeColorAccent(Context context, String style) {
    int styleRes = getStyle(context, style);
    int[] attrs = new int[]{R.attr.colorAccent};
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(styleRes, attrs);
    // The fallback here is also km_primary, not an accent color.
    int result = typedArray.getColor(0, context.getResources().getColor(R.color.km_primary));
    typedArray.recycle();
    return result;
  }

  /**
   * The "light" color is read from the colorSecondary attribute.
   */
  public static int getThemeColorLight(Context context, String style) {
    int styleRes = getStyle(context, style);
    int[] attrs = new int[]{R.attr.colorSecondary};
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(styleRes, attrs);
    int result = typedArray.getColor(0, context.getResources().getColor(R.color.km_primary));
    typedArray.recycle();
    return result;
  }

  /**
   * Only stores the value, and getTheme reads it back from the same preferences.
   */
  public static void setTheme(Context context, int theme) {
    AppPreferences.getInstance().setThemeStatus(theme);

  }

  public static int getTheme(Context context) {
    return AppPreferences.getInstance().getThemeStatus();
  }

  /**
   * Finds a style resource by its name within the app's package, and getIdentifier returns 0 when
   * no such style exists.
   */
  private static int getStyle(Context context, String style) {
    return context.getResources().getIdentifier(
        style, "style",
        context.getPackageName());
  }
}
