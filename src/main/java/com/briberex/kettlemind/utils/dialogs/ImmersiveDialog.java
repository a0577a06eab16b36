package com.briberex.kettlemind.utils.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

public class ImmersiveDialog {

  /**
   * Shows the dialog over a fullscreen (immersive) activity without bringing the system bars
   * back: the dialog window is made unfocusable while it is shown, takes the activity's
   * system-UI flags, and is made focusable again afterwards.
   */
  public static void showImmersiveDialog(Dialog dialog, Activity activity) {
    // Nothing is shown for a finishing activity, and nothing happens with null arguments.
    if (dialog == null || activity == null || activity.isFinishing()) return;
    Window window = dialog.getWindow();
    // Without a window the flags cannot be set, so the dialog is shown plainly.
    if (window == null) {
      dialog.show();
      return;
    }
    // Set before show, so the dialog taking focus cannot bring the system bars back.
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    // Copies the activity's current flags, so the dialog matches whatever state the activity is in
    // now.
    window.getDecorView().setSystemUiVisibility(
        activity.getWindow().getDecorView().getSystemUiVisibility());
    dialog.show();
    // Cleared after show so the dialog's buttons and keys work while it is open.
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }
}
