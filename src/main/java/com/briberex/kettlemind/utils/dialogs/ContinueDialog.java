/*
 * Builds a one-button message dialog in a single constructor pass. It hides the secondary button,
 * fills the continue body into the generic layout's entry point, and resolves each of the four
 * texts from the builder or from the TYPE's resource. It then wires the close icon and the button
 * to the listener. Only the Dialog leaves this class; the builder just collects optional settings.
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
 * Builds a one-button message dialog on the shared generic layout. TYPE gives the default dialog
 * title, heading, message and button text; any text set on the builder replaces its default.
 */
public class ContinueDialog {

  private Dialog dialog;

  private LinearLayout entryPoint;
  private TextView titleTextview;
  private Button primaryButton;
  private Button secondaryButton;
  private ImageView closeImageView;

  private ContinueDialog(ContinueDialogBuilder builder, Context context) {
    dialog = new Dialog(context, R.style.Translucent);
    // Back-key cancellation is allowed and calls no listener method, unlike the close icon.
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.dialog_base_generic);
    entryPoint = dialog.findViewById(R.id.dialog_entrypoint);
    LayoutInflater inflater = dialog.getLayoutInflater();
    titleTextview = dialog.findViewById(R.id.tv_dialog_title);
    primaryButton = dialog.findViewById(R.id.bt_dialog_primary);
    secondaryButton = dialog.findViewById(R.id.bt_dialog_secondary);
    closeImageView = dialog.findViewById(R.id.iv_dialog_close);
    // This dialog never offers a second choice, so the secondary button is hidden for every type.
    secondaryButton.setVisibility(View.GONE);

    // Inflating into entryPoint attaches the body, so continue_title and continue_message exist
    // only after this call.
    inflater.inflate(R.layout.dialog_filler_continue, entryPoint);
    TextView headingTextView = dialog.findViewById(R.id.continue_title);
    TextView messageTextView = dialog.findViewById(R.id.continue_message);

    // A null type falls back to SUBSCRIPTION_ACTIVATED.
    TYPE type = builder.type == null ? TYPE.SUBSCRIPTION_ACTIVATED : builder.type;
    int dialogTitleRes;
    int headingRes;
    int messageRes;
    int buttonRes;
    // Each case sets all four resource ids. Only REFERRAL_INVITE uses its own button text; the
    // rest use the shared continue text.
    switch (type) {
      case REFERRAL_REWARD:
        dialogTitleRes = R.string.dialog_continue_referral_title;
        headingRes = R.string.dialog_continue_referral_heading;
        messageRes = R.string.dialog_continue_referral_message;
        buttonRes = R.string.continue_;
        break;
      case FREE_ACCOUNT:
        dialogTitleRes = R.string.dialog_continue_free_title;
        headingRes = R.string.dialog_continue_free_heading;
        messageRes = R.string.dialog_continue_free_message;
        buttonRes = R.string.continue_;
        break;
      case REFERRAL_INVITE:
        dialogTitleRes = R.string.dialog_continue_invite_title;
        headingRes = R.string.dialog_continue_invite_heading;
        messageRes = R.string.dialog_continue_invite_message;
        buttonRes = R.string.dialog_continue_invite_button;
        break;
      case SUBSCRIPTION_ACTIVATED:
      default:
        dialogTitleRes = R.string.dialog_continue_activated_title;
        headingRes = R.string.dialog_continue_activated_heading;
        messageRes = R.string.subscription_active_message;
        buttonRes = R.string.continue_;
        break;
    }

    // Only null counts as unset: an empty string from the builder replaces the default and leaves
    // the view blank. Example: REFERRAL_INVITE with only setButtonText("Share") shows the invite
    // title, heading and message from resources, with "Share" on the button.
    titleTextview.setText(builder.dialogTitle != null ? builder.dialogTitle
        : context.getResources().getString(dialogTitleRes));
    headingTextView.setText(builder.title != null ? builder.title
        : context.getResources().getString(headingRes));
    messageTextView.setText(builder.message != null ? builder.message
        : context.getResources().getString(messageRes));
    primaryButton.setText(builder.buttonText != null ? builder.buttonText
        : context.getResources().getString(buttonRes));

    // The listener and sound helper may be null; each handler checks them before use.
    setListener(builder.listener, builder.soundUtils);
  }

  /**
   * Both the button and the close icon dismiss the dialog after telling the listener.
   */
  private void setListener(final ContinueDialogBuilder.ContinueDialogListener listener,
                           final SoundUtils soundUtils) {
    // Closing by this icon reports onClosePressed, while closing with the back key reports
    // nothing.
    closeImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playBackSound();
        if (listener != null)
          listener.onClosePressed();
        dialog.dismiss();
      }
    });

    primaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playClickSound();
        if (listener != null)
          listener.onContinuePressed();
        // The dialog is dismissed after the listener returns, whether or not a listener is set.
        dialog.dismiss();
      }
    });
  }

  /**
   * All fields start null. build may be called repeatedly, each time creating a new Dialog from
   * the current values.
   */
  public static class ContinueDialogBuilder {

    private ContinueDialogListener listener;
    private TYPE type;
    private SoundUtils soundUtils;
    private String message;
    private String title;
    private String dialogTitle;
    private String buttonText;

    public static ContinueDialogBuilder newInstance() {
      return new ContinueDialogBuilder();
    }

    public ContinueDialogBuilder setType(TYPE type) {
      this.type = type;
      return this;
    }

    public ContinueDialogBuilder setListener(ContinueDialogListener listener) {
      this.listener = listener;
      return this;
    }

    public ContinueDialogBuilder setSoundUtil(SoundUtils soundUtils) {
      this.soundUtils = soundUtils;
      return this;
    }

    /** The body text. */
    public ContinueDialogBuilder setMessage(String message) {
      this.message = message;
      return this;
    }

    /** The heading above the body text. */
    public ContinueDialogBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    /** The dialog's own title bar text. */
    public ContinueDialogBuilder setDialogTitle(String dialogTitle) {
      this.dialogTitle = dialogTitle;
      return this;
    }

    public ContinueDialogBuilder setButtonText(String buttonText) {
      this.buttonText = buttonText;
      return this;
    }

    public Dialog build(Context context) {
      ContinueDialog continueDialog = new ContinueDialog(this, context);
      return continueDialog.dialog;
    }

    /**
     * onContinuePressed comes only from the button, and onClosePressed only from the close icon.
     */
    public interface ContinueDialogListener {
      void onContinuePressed();

      void onClosePressed();
    }
  }

  /**
   * The type chooses only the default texts; the button behaves the same for every type.
   */
  public enum TYPE {
    SUBSCRIPTION_ACTIVATED,
    REFERRAL_REWARD,
    FREE_ACCOUNT,
    REFERRAL_INVITE
  }
}
