package com.briberex.kettlemind.utils;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.briberex.kettlemind.R;

/**
 * A modal, non-cancelable spinner over the activity. Show and hide may be called any number of
 * times in any order; hide is safe when nothing is showing or the activity is closing.
 */
public class ProgressIndeterminate {

  private static final String TAG = ProgressIndeterminate.class.getSimpleName();

  private final Activity activity;
  private Dialog dialog;

  public ProgressIndeterminate(Activity activity) {
    this.activity = activity;
  }

  public void showProgressDialog() {
    // A finishing activity gets no dialog, because showing a window for it can fail.
    if (activity == null || activity.isFinishing()) return;
    // One dialog is created once and reused for every show.
    if (dialog == null) {
      dialog = new Dialog(activity, R.style.Translucent);
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      dialog.setContentView(R.layout.dialog_progress_indeterminate);
    }
    // Repeated shows do not stack or reopen it.
    if (!dialog.isShowing()) {
      dialog.show();
    }
  }

  public void hideProgressDialog() {
    // The dialog is kept after dismissing, so the next show reuses it.
    if (dialog != null && dialog.isShowing()) {
      try {
        dialog.dismiss();
      } catch (IllegalArgumentException e) {
        // The window was already detached (activity gone).
        Log.w(TAG, "hideProgressDialog: ", e);
      }
    }
  }
}
