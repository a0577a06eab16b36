package com.briberex.kettlemind.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import com.briberex.kettlemind.R;

public class LoginUtils {

  /** Error code for alertDialog: no network connection. Any other code is a server/data error. */
  public static final int ERROR_NO_INTERNET = 1;

  /**
   * True when the device has a connected network.
   */
  public static boolean isOnline(Context context) {
    if (context == null) return false;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return false;
    // No active network gives null, which counts as offline.
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static boolean isValidEmail(String email) {
    return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
  }

  /**
   * A non-cancelable alert builder with the title and message for the error code; callers add
   * their buttons (and may replace the texts) and show it.
   */
  public static AlertDialog.Builder alertDialog(Context context, int errorCode) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Back and outside touches do not close it, so callers must add a button that does.
    builder.setCancelable(false);
    // Every other code, including 0, gets the server error texts.
    if (errorCode == ERROR_NO_INTERNET) {
      builder.setTitle(R.string.utils_no_internet_title);
      builder.setMessage(R.string.utils_no_internet_message);
    } else {
      builder.setTitle(R.string.utils_server_error_title);
      builder.setMessage(R.string.utils_server_error_message);
    }
    return builder;
  }
}
