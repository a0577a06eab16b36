/*
 * The constructor does all the work in one pass. It sets up the generic layout, fills the auth
 * body into its entry point, chooses the title and message by TYPE, then wires the close icon and
 * both buttons to the listener. The builder only collects optional settings, and only the
 * resulting Dialog leaves this class.
 */
package com.briberex.kettlemind.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briberex.kettlemind.R;
import com.briberex.kettlemind.utils.SoundUtils;

/**
 * Builds the sign-in prompt on the shared generic layout: the primary button logs in, the
 * secondary one signs up. TYPE picks the reason shown; RESTORE_SUB and SWITCH_ACC name the
 * purchase's account e-mail when one is set.
 */
public class AuthDialog {

  /**
   * The only object callers receive; the view fields below exist just to wire it up.
   */
  private Dialog dialog;

  private LinearLayout entryPoint;
  private TextView titleTextview;
  private Button primaryButton;
  private Button secondaryButton;
  private ImageView closeImageView;

  private AuthDialog(AuthDialogBuilder builder, Context context) {
    dialog = new Dialog(context, R.style.Translucent);
    // Back-key cancellation is allowed and calls no listener method, unlike the close icon.
    dialog.setCancelable(true);
    // The content view must be set before the findViewById calls, which search this layout.
    dialog.setContentView(R.layout.dialog_base_generic);
    entryPoint = dialog.findViewById(R.id.dialog_entrypoint);
    LayoutInflater inflater = dialog.getLayoutInflater();
    titleTextview = dialog.findViewById(R.id.tv_dialog_title);
    primaryButton = dialog.findViewById(R.id.bt_dialog_primary);
    secondaryButton = dialog.findViewById(R.id.bt_dialog_secondary);
    closeImageView = dialog.findViewById(R.id.iv_dialog_close);

    // Passing entryPoint as root attaches the auth body to it, so auth_message can be found on the
    // dialog only after this call.
    inflater.inflate(R.layout.dialog_filler_auth, entryPoint);
    TextView messageTextView = dialog.findViewById(R.id.auth_message);

    primaryButton.setText(R.string.dialog_auth_login);
    secondaryButton.setText(R.string.dialog_auth_signup);

    // No type set means SAVE_PROGRESS, so every build shows some reason.
    TYPE type = builder.type == null ? TYPE.SAVE_PROGRESS : builder.type;
    String email = builder.email;
    switch (type) {
      case RESTORE_SUB:
        titleTextview.setText(R.string.dialog_auth_restore_title);
        // A null e-mail selects the message without an address; any non-null string, even an empty
        // one, goes into the formatted message.
        messageTextView.setText(email != null
            ? context.getResources().getString(R.string.dialog_auth_restore_message_email, email)
            : context.getResources().getString(R.string.dialog_auth_restore_message));
        // The purchase already belongs to an account, so only logging in can restore it.
        secondaryButton.setVisibility(View.GONE);
        break;
      case SWITCH_ACC:
        titleTextview.setText(R.string.dialog_auth_switch_title);
        messageTextView.setText(email != null
            ? context.getResources().getString(R.string.dialog_auth_switch_message_email, email)
            : context.getResources().getString(R.string.dialog_auth_switch_message));
        // As with a restore, the sign-up button is hidden and only logging in is offered.
        secondaryButton.setVisibility(View.GONE);
        break;
      // SAVE_SUB, SUB_ACTIVATED and SAVE_PROGRESS keep both login and sign-up visible.
      case SAVE_SUB:
        titleTextview.setText(R.string.dialog_auth_savesub_title);
        messageTextView.setText(R.string.dialog_auth_savesub_message);
        break;
      case SUB_ACTIVATED:
        titleTextview.setText(R.string.dialog_continue_activated_title);
        messageTextView.setText(R.string.dialog_auth_subactivated_message);
        break;
      case SAVE_PROGRESS:
      default:
        titleTextview.setText(R.string.dialog_auth_saveprogress_title);
        messageTextView.setText(R.string.dialog_auth_saveprogress_message);
        break;
    }

    // A null listener or null sound helper is allowed; each handler checks both before use.
    setListener(builder.listener, builder.soundUtils);
  }

  /**
   * Every button dismisses the dialog after telling the listener.
   */
  private void setListener(final AuthDialogBuilder.AuthDialogListener listener,
                           final SoundUtils soundUtils) {
    // The close icon plays the back sound, while the two buttons play the click sound.
    closeImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playBackSound();
        if (listener != null)
          listener.onClosePressed();
        // Dismissal happens after the listener returns, and happens even when no listener is set.
        dialog.dismiss();
      }
    });

    primaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playClickSound();
        if (listener != null)
          listener.onLoginPressed();
        dialog.dismiss();
      }
    });

    secondaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playClickSound();
        if (listener != null)
          listener.onSignUpPressed();
        dialog.dismiss();
      }
    });
  }

  /**
   * Every setting is optional. build may be called more than once, and each call creates a new
   * Dialog from the current settings.
   */
  public static class AuthDialogBuilder {

    private AuthDialogListener listener;
    private TYPE type;
    private SoundUtils soundUtils;
    private String email;

    public static AuthDialogBuilder newInstance() {
      return new AuthDialogBuilder();
    }

    public AuthDialogBuilder setType(TYPE type) {
      this.type = type;
      return this;
    }

    public AuthDialogBuilder setListener(AuthDialogListener listener) {
      this.listener = listener;
      return this;
    }

    public AuthDialogBuilder setSoundUtil(SoundUtils soundUtils) {
      this.soundUtils = soundUtils;
      return this;
    }

    /** The e-mail of the account the purchase belongs to; may be null. */
    public AuthDialogBuilder setEmail(String email) {
      this.email = email;
      return this;
    }

    public Dialog build(Context context) {
      AuthDialog authDialog = new AuthDialog(this, context);
      return authDialog.dialog;
    }

    /**
     * One of these is called per click, just before the dialog closes.
     */
    public interface AuthDialogListener {
      void onLoginPressed();

      void onSignUpPressed();

      void onClosePressed();
    }
  }

  public enum TYPE {
    RESTORE_SUB,
    SWITCH_ACC,
    SAVE_SUB,
    SUB_ACTIVATED,
    SAVE_PROGRESS
  }
}
