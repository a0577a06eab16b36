/*
 * Builds the free-trial and subscription dialogs from one generic base layout. The builder gathers
 * the type, listener, sound helper, trial counts and a FreeTrialDiscountUtil. The private
 * constructor then first inflates and fills the views for the chosen TYPE and afterwards wires the
 * buttons. Running and ending trials use a discount filler layout, while starting and Play trials
 * use a start filler layout. Which of the two content sections and which buttons stay visible is
 * decided per type. build returns the plain Dialog, which the caller shows.
 */
package com.briberex.kettlemind.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briberex.kettlemind.R;
import com.briberex.kettlemind.utils.FreeTrialDiscountUtil;
import com.briberex.kettlemind.utils.SoundUtils;

public class FreeTrialDialog {

  /**
   * The Dialog that build hands out. The wrapper methods check it for null before using it.
   */
  private Dialog dialog;

  private LinearLayout entryPoint;
  private TextView titleTextview;
  private Button primaryButton;
  private Button secondaryButton;
  private ImageView closeImageView;

  private TextView discountNextDayText;
  private TextView trialRecievedText;
  private TextView discountReceivedText;
  private TextView skuDescription;

  /**
   * createBaseDialog must run first, because it binds the buttons that setListener attaches to. If
   * no SKU name was given, it is taken from the util; for running and ending trials
   * createBaseDialog has already set it.
   */
  private FreeTrialDialog(FreeTrialDialogBuilder builder, Context context) {
    createBaseDialog(context, builder);
    if (builder.skuName == null && builder.util != null && builder.util.getSku() != null) {
      builder.skuName = builder.util.getSkuName();
    }
    setListener(builder.listener, builder.type, builder.soundUtils, builder.skuName);
  }

  private void createBaseDialog(Context context, FreeTrialDialogBuilder builder) {
    dialog = new Dialog(context, R.style.Translucent);
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.dialog_base_generic);
    entryPoint = dialog.findViewById(R.id.dialog_entrypoint);
    LayoutInflater inflater = dialog.getLayoutInflater();
    titleTextview = dialog.findViewById(R.id.tv_dialog_title);
    primaryButton = dialog.findViewById(R.id.bt_dialog_primary);
    secondaryButton = dialog.findViewById(R.id.bt_dialog_secondary);
    closeImageView = dialog.findViewById(R.id.iv_dialog_close);
    // These two types share the discount filler layout and dereference util without a check, so
    // they need setFreeTrialDiscountUtil with a non-null value.
    if (builder.type == TYPE.TRIAL_RUNNING || builder.type == TYPE.TRIAL_END) {
      inflater.inflate(R.layout.dialog_filler_freetrialrunning, entryPoint);
      discountReceivedText = dialog.findViewById(R.id.discount_dialog_textview);
      discountNextDayText = dialog.findViewById(R.id.tomorrowdiscount);
      skuDescription = dialog.findViewById(R.id.sku_permonthprice);
      discountReceivedText.setText(String.valueOf(builder.util.getTodayDiscount()));
      // Hidden by default, and shown later only for TRIAL_RUNNING when the next-day discount is
      // not 0.
      discountNextDayText.setVisibility(View.GONE);
      if (builder.util.getSku() == null) {
        skuDescription.setVisibility(View.GONE);
      }
      if (builder.util.getSku() != null) {
        builder.skuName = builder.util.getSkuName();
        skuDescription.setVisibility(View.VISIBLE);
        SpannableString newPrice = new SpannableString(builder.util.getNewPrice());
        SpannableString oldPrice = new SpannableString(builder.util.getOldPrice());
        // Strikes through the whole old price, so the text reads as the new price followed by the
        // crossed-out old price in parentheses, formatted through per_monthval.
        oldPrice.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        skuDescription.setText(context.getResources().getString(R.string.per_monthval,
            TextUtils.concat(newPrice, " ( ", oldPrice, " )")));
      }

    } else {
      // Used by TRIAL_START, PLAY_TRIAL and a null type. trialRecievedText is bound only here,
      // which the TRIAL_START and PLAY_TRIAL blocks below depend on.
      inflater.inflate(R.layout.dialog_filler_freetrialstart, entryPoint);
      trialRecievedText = dialog.findViewById(R.id.freetrialdays_text);
    }

    if (builder.type == TYPE.TRIAL_START) {
      secondaryButton.setVisibility(View.GONE);
      titleTextview.setText(R.string.dialog_congratulations);
      primaryButton.setText(R.string.continue_);
      // The start filler holds two sections, and each type shows one of them: freetrial_start for
      // a started trial and freetrial_playstore for a Play trial.
      dialog.findViewById(R.id.freetrial_playstore).setVisibility(View.GONE);
      dialog.findViewById(R.id.freetrial_start).setVisibility(View.VISIBLE);
      // Uses the count from setTrialReceived, which is 0 if it was never set.
      trialRecievedText.setText(context.getResources().getString(R.string.dialog_number_days,
          builder.trialReceived));
    }

    if (builder.type == TYPE.PLAY_TRIAL) {
      secondaryButton.setVisibility(View.GONE);
      primaryButton.setText(R.string.dialog_reward_subscribe);
      titleTextview.setText(R.string.dialog_unlimitedaccess);
      dialog.findViewById(R.id.freetrial_start).setVisibility(View.GONE);
      dialog.findViewById(R.id.freetrial_playstore).setVisibility(View.VISIBLE);
      trialRecievedText.setText(context.getResources().getString(R.string.dialog_number_days,
          builder.playFreeTrial));
    }

    if (builder.type == TYPE.TRIAL_RUNNING) {
      secondaryButton.setVisibility(View.GONE);
      primaryButton.setText(R.string.dialog_reward_subscribe);
      // Shown even when util has no SKU, even though it was set to GONE above.
      skuDescription.setVisibility(View.VISIBLE);
      titleTextview.setText(context.getResources().getString(R.string.dialog_days_trialleft,
          builder.util.getDaysLeft()));

      if (builder.util.getNextDayDiscount() != 0) {
        discountNextDayText.setText(context.getResources().getString(R.string.dialog_tomorrow_number_discount,
            builder.util.getNextDayDiscount()));
        discountNextDayText.setVisibility(View.VISIBLE);

      }
    }

    // The only type that keeps the secondary button, labeled to continue with ads.
    if (builder.type == TYPE.TRIAL_END) {
      primaryButton.setText(R.string.dialog_reward_subscribe);
      secondaryButton.setText(R.string.dialog_continue_withads);
      titleTextview.setText(R.string.dialog_special_offer);
    }
  }

  /**
   * The SKU name is captured once here, so changing the builder later does not affect clicks.
   */
  private void setListener(final FreeTrialDialogBuilder.FreeTrialDialogListener listener,
                           final TYPE type,
                           final SoundUtils soundUtils,
                           final String sku) {

    // Closing plays the back sound, notifies the listener, then dismisses.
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
        if (listener != null) {
          // TRIAL_START labels its button "continue", so it reports continue. All other types
          // report subscribe with the SKU name, which may be null if none was set or derived.
          if (type == TYPE.TRIAL_START) {
            listener.onContinuePressed();
          } else {
            listener.onSubscribePressed(sku);
          }
        }
        dialog.dismiss();
      }
    });

    // Only visible for TRIAL_END, where it reports continue.
    secondaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playClickSound();
        if (listener != null) {
          listener.onContinuePressed();
        }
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
   * Its fields are read directly by the private constructor, and each call to build makes a new
   * dialog from their current values.
   */
  public static class FreeTrialDialogBuilder {

    private FreeTrialDialogListener listener;
    private TYPE type;
    private SoundUtils soundUtils;

    private int trialReceived;
    private FreeTrialDiscountUtil util;
    private int playFreeTrial;
    private String skuName;

    public static FreeTrialDialogBuilder newInstance() {
      return new FreeTrialDialogBuilder();
    }

    public FreeTrialDialogBuilder setType(TYPE type) {
      this.type = type;
      return this;
    }

    public FreeTrialDialogBuilder setListener(FreeTrialDialogListener listener) {
      this.listener = listener;
      return this;
    }

    public FreeTrialDialogBuilder setSoundUtil(SoundUtils soundUtils) {
      this.soundUtils = soundUtils;
      return this;
    }

    public FreeTrialDialogBuilder setTrialReceived(int value) {
      this.trialReceived = value;
      return this;
    }

    public FreeTrialDialogBuilder setPlayTrial(int value) {
      this.playFreeTrial = value;
      return this;
    }

    public FreeTrialDialogBuilder setSkuName(String name) {
      this.skuName = name;
      return this;
    }

    public FreeTrialDialogBuilder setFreeTrialDiscountUtil(FreeTrialDiscountUtil util) {
      this.util = util;
      return this;
    }

    public Dialog build(Context context) {
      FreeTrialDialog freeTrialDialog = new FreeTrialDialog(this, context);
      // Returns the raw Dialog, not the wrapper, so the caller calls show and dismiss on it
      // directly.
      return freeTrialDialog.dialog;
    }

    public interface FreeTrialDialogListener {
      void onContinuePressed();

      void onClosePressed();

      void onSubscribePressed(String skuName);
    }

  }

  public enum TYPE {
    TRIAL_START,
    TRIAL_RUNNING,
    PLAY_TRIAL,
    TRIAL_END
  }

}
