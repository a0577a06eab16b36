/*
 * Builds small single-purpose dialogs, for feedback, multiplayer challenge start and end, star
 * rating and review request, on the same generic base layout. The constructor inflates a filler
 * for the TYPE, sets the title and button texts, then attaches the click handlers. The handlers
 * report to up to three listeners that the builder keeps separately. Rating and feedback values
 * are read from views that exist only for their own type, so each handler checks both the listener
 * and the view for null.
 */
package com.briberex.kettlemind.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.briberex.kettlemind.R;
import com.briberex.kettlemind.utils.SoundUtils;

public class OneOffDialogs {

  private static final String TAG = OneOffDialogs.class.getSimpleName();
  private Dialog dialog;

  private LinearLayout entryPoint;
  private TextView titleTextview;
  private Button primaryButton;
  private Button secondaryButton;
  private ImageView closeImageView;
  private AppCompatRatingBar ratingBar;
  /**
   * Bound only for FEEDBACK and null for every other type.
   */
  EditText feedBackBox;

  public OneOffDialogs(OneOffDialogBuilder oneOffDialogBuilder, Context context) {

    dialog = new Dialog(context, R.style.Translucent);
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.dialog_base_generic);
    entryPoint = dialog.findViewById(R.id.dialog_entrypoint);
    LayoutInflater inflater = dialog.getLayoutInflater();

    titleTextview = dialog.findViewById(R.id.tv_dialog_title);
    primaryButton = dialog.findViewById(R.id.bt_dialog_primary);
    secondaryButton = dialog.findViewById(R.id.bt_dialog_secondary);
    closeImageView = dialog.findViewById(R.id.iv_dialog_close);
    // Hidden by default, and only REVIEW shows it again.
    secondaryButton.setVisibility(View.GONE);

    if (oneOffDialogBuilder.type == TYPE.FEEDBACK) {
      inflater.inflate(R.layout.dialog_filler_feedback, entryPoint);
      titleTextview.setText(context.getResources().getString(R.string.dialog_sharefeedback));
      feedBackBox = dialog.findViewById(R.id.feedback_box);
      primaryButton.setText(context.getResources().getString(R.string.submit));
    }

    if (oneOffDialogBuilder.type == TYPE.MULTIPLAYER_START
        || oneOffDialogBuilder.type == TYPE.MULTIPLAYER_END) {
      inflater.inflate(R.layout.dialog_filler_multiplayer, entryPoint);
      titleTextview.setText(context.getResources().getString(R.string.dialog_brainbattle));
      TextView fillerTitleTextView = dialog.findViewById(R.id.filler_title);
      if (oneOffDialogBuilder.type == TYPE.MULTIPLAYER_START) {
        fillerTitleTextView.setText(context.getResources().getString(R.string.dialog_challenged));
        primaryButton.setText(context.getResources().getString(R.string.accept_));
      } else {
        fillerTitleTextView.setText(context.getResources().getString(R.string.dialog_challengecompleted));
        primaryButton.setText(context.getResources().getString(R.string.dialog_viewresult));
      }
      TextView messageTextView = dialog.findViewById(R.id.filler_message);
      // The text comes from setMessage, which is null if it was never set.
      messageTextView.setText(oneOffDialogBuilder.message);
    }

    if (oneOffDialogBuilder.type == TYPE.RATING) {
      inflater.inflate(R.layout.dialog_filler_rating, entryPoint);
      titleTextview.setText(context.getResources().getString(R.string.dialog_ratingtitle));
      ratingBar = dialog.findViewById(R.id.rating_bar);
      // The cast expects a LayerDrawable with at least three layers, indexed 0 to 2 as the
      // existing comments describe.
      LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
      stars.getDrawable(2)
          .setColorFilter(context.getResources().getColor(R.color.rating_star), PorterDuff.Mode.SRC_ATOP); // for filled stars
      stars.getDrawable(1)
          .setColorFilter(context.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP); // for half filled stars
      stars.getDrawable(0)
          .setColorFilter(context.getResources().getColor(R.color.utils_dialog_text_secondary), PorterDuff.Mode.SRC_ATOP); // for empty stars
      // With the button hidden, a rating is sent through the rating bar's change listener instead.
      primaryButton.setVisibility(View.GONE);
      primaryButton.setText(context.getResources().getString(R.string.submit));
    }

    if (oneOffDialogBuilder.type == TYPE.REVIEW) {
      inflater.inflate(R.layout.dialog_filler_reviewrequest, entryPoint);
      titleTextview.setText(context.getResources().getString(R.string.dialog_reviewtitle));
      secondaryButton.setVisibility(View.VISIBLE);
      primaryButton.setText(context.getResources().getString(R.string.dialog_ratenow));
      secondaryButton.setText(context.getResources().getString(R.string.dialog_remindmelater));
    }
    // Runs after the type blocks, so ratingBar and feedBackBox are already bound or still null.
    setListener(oneOffDialogBuilder, oneOffDialogBuilder.type, oneOffDialogBuilder.soundUtils);

  }

  private void setListener(final OneOffDialogBuilder oneOffDialogBuilder, TYPE type, final SoundUtils soundUtils) {

    closeImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playBackSound();
        if (oneOffDialogBuilder.listener != null)
          oneOffDialogBuilder.listener.onClosePressed();
        dialog.dismiss();
      }
    });

    // In REVIEW this is the "remind me later" button. It only dismisses and calls no listener.
    secondaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playClickSound();
        dialog.dismiss();
      }
    });

    // Attached only for RATING with a rating listener. Any change fires it, whatever fromUser is:
    // it reports continue, then the rating truncated to an int (3.5 becomes 3), then dismisses.
    if (oneOffDialogBuilder.ratingListener != null && ratingBar != null)
      ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
          if (soundUtils != null)
            soundUtils.playClickSound();
          if (oneOffDialogBuilder.listener != null)
            oneOffDialogBuilder.listener.onContinuePressed();
          oneOffDialogBuilder.ratingListener.onRatingReceieved((int) ratingBar.getRating());
          dialog.dismiss();
        }
      });

    // Calls every listener that applies, in order: continue, then the rating, then the feedback
    // text. For FEEDBACK, an empty box sends an empty string.
    primaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playClickSound();
        if (oneOffDialogBuilder.listener != null)
          oneOffDialogBuilder.listener.onContinuePressed();
        if (oneOffDialogBuilder.ratingListener != null && OneOffDialogs.this.ratingBar != null)
          oneOffDialogBuilder.ratingListener.onRatingReceieved((int) ratingBar.getRating());
        if (oneOffDialogBuilder.feedbackListener != null && OneOffDialogs.this.feedBackBox != null)
          oneOffDialogBuilder.feedbackListener.onFeedbackReceieved(feedBackBox.getText().toString());
        dialog.dismiss();
      }
    });

  }

  public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
    dialog.setOnDismissListener(dismissListener);
  }

  public void dismiss() {
    if (dialog != null)
      dialog.dismiss();
  }

  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  public void cancel() {
    if (dialog != null)
      dialog.cancel();
  }

  /**
   * The three setListener overloads are chosen by argument type, and each stores into its own
   * field, so all three listeners can be set together.
   */
  public static class OneOffDialogBuilder {

    private OneOffDialogBuilder.OneOffDialogListener listener;
    private FeedbackListener feedbackListener;
    private RatingListener ratingListener;
    private TYPE type;
    private SoundUtils soundUtils;
    private String message;

    public static OneOffDialogBuilder newInstance() {
      return new OneOffDialogBuilder();
    }

    public OneOffDialogBuilder setType(TYPE type) {
      this.type = type;
      return this;
    }

    public OneOffDialogBuilder setListener(OneOffDialogBuilder.OneOffDialogListener listener) {
      this.listener = listener;
      return this;
    }

    public OneOffDialogBuilder setListener(RatingListener listener) {
      this.ratingListener = listener;
      return this;
    }

    public OneOffDialogBuilder setListener(FeedbackListener listener) {
      this.feedbackListener = listener;
      return this;
    }

    public OneOffDialogBuilder setSoundUtil(SoundUtils soundUtils) {
      this.soundUtils = soundUtils;
      return this;
    }

    public OneOffDialogBuilder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Dialog build(Context context) {
      OneOffDialogs oneOffDialog = new OneOffDialogs(this, context);
      // Returns the plain Dialog, and each call builds a new one from the builder's current
      // values.
      return oneOffDialog.dialog;
    }

    public interface OneOffDialogListener {
      void onContinuePressed();

      void onClosePressed();
    }

    public interface RatingListener {
      void onRatingReceieved(int rating);
    }

    public interface FeedbackListener {
      void onFeedbackReceieved(String feedback);
    }
  }

  public enum TYPE {
    FEEDBACK,
    MULTIPLAYER_START,
    MULTIPLAYER_END,
    RATING,
    REVIEW
  }
}
