/*
 * Builds the welcome and offer dialogs in one constructor pass. It fills the welcome body into the
 * generic layout's entry point, hides the optional views, and chooses texts by TYPE. For the offer
 * types it adds a price line from the discount util. The primary button's callback depends on
 * TYPE, and the SKU name resolved during building is the one later passed to onSubscribePressed.
 */
package com.briberex.kettlemind.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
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

/**
 * Builds the welcome and offer dialogs on the shared generic layout. WELCOME and WELCOMEACTIVE
 * tell the user about their free trial and only continue. UNLOCK, WELCOMESUBSCRIBE and
 * WELCOMEBACK offer Pro: the primary button asks to subscribe with the SKU name (the builder's,
 * else the discount util's); WELCOMEBACK also lets the user continue for free.
 */
public class WelcomeDialogs {

  private Dialog dialog;

  private LinearLayout entryPoint;
  private TextView titleTextview;
  private Button primaryButton;
  private Button secondaryButton;
  private ImageView closeImageView;

  private WelcomeDialogs(WelcomeDialogsBuilder builder, Context context) {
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
    // Hidden by default; only WELCOMEBACK shows it again, as the continue-for-free choice.
    secondaryButton.setVisibility(View.GONE);

    inflater.inflate(R.layout.dialog_filler_welcome, entryPoint);
    TextView headlineTextView = dialog.findViewById(R.id.welcome_headline);
    TextView messageTextView = dialog.findViewById(R.id.welcome_message);
    TextView discountTextView = dialog.findViewById(R.id.welcome_discount);
    TextView priceTextView = dialog.findViewById(R.id.welcome_price);
    // The discount and price lines stay hidden unless the offer branch finds a util with a SKU.
    discountTextView.setVisibility(View.GONE);
    priceTextView.setVisibility(View.GONE);

    // A null type is treated as UNLOCK, so an unconfigured builder produces an offer.
    final TYPE type = builder.type == null ? TYPE.UNLOCK : builder.type;
    FreeTrialDiscountUtil util = builder.util;
    // A name set on the builder always wins over the util. This writes into the builder itself, so
    // a later build from the same builder keeps the util's name even if the util is replaced.
    if (builder.skuName == null && util != null) {
      builder.skuName = util.getSkuName();
    }

    if (type == TYPE.WELCOME) {
      titleTextview.setText(R.string.dialog_welcome_title);
      headlineTextView.setText(R.string.dialog_congratulations);
      // playTrial goes into the text as it stands, so an unset value shows 0.
      messageTextView.setText(context.getResources().getString(R.string.dialog_welcome_trial_started,
          builder.playTrial));
      primaryButton.setText(R.string.continue_);
    } else if (type == TYPE.WELCOMEACTIVE) {
      titleTextview.setText(R.string.dialog_welcome_active_title);
      headlineTextView.setText(context.getResources().getString(R.string.dialog_days_trialleft,
          builder.playTrial));
      messageTextView.setText(R.string.dialog_welcome_active_message);
      primaryButton.setText(R.string.continue_);
    } else {
      // UNLOCK, WELCOMESUBSCRIBE and WELCOMEBACK share everything below except the title and the
      // secondary button.
      if (type == TYPE.WELCOMEBACK) {
        titleTextview.setText(R.string.dialog_welcome_back_title);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setText(R.string.dialog_welcome_continue_free);
      } else if (type == TYPE.WELCOMESUBSCRIBE) {
        titleTextview.setText(R.string.dialog_unlimitedaccess);
      } else {
        titleTextview.setText(R.string.dialog_welcome_unlock_title);
      }
      headlineTextView.setText(R.string.dialog_welcome_offer_headline);
      // Only a positive trial length selects the trial text; 0 (unset) or a negative value falls
      // back to the general offer message.
      if (builder.playTrial > 0) {
        messageTextView.setText(context.getResources().getString(R.string.dialog_welcome_playtrial,
            builder.playTrial));
      } else {
        messageTextView.setText(R.string.dialog_welcome_offer_message);
      }
      primaryButton.setText(R.string.dialog_reward_subscribe);

      // The price line needs a SKU; the discount line also needs a discount.
      if (util != null && util.getSku() != null) {
        // Without a discount the price line is just the new price.
        SpannableString newPrice = new SpannableString(util.getNewPrice());
        CharSequence price = newPrice;
        if (util.getTodayDiscount() > 0) {
          SpannableString oldPrice = new SpannableString(util.getOldPrice());
          oldPrice.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          // Example: a new price "4.99" and an old price "9.99" give "4.99 ( 9.99 )", with the
          // 9.99 struck through.
          price = TextUtils.concat(newPrice, " ( ", oldPrice, " )");
          discountTextView.setText(context.getResources().getString(R.string.dialog_welcome_discount,
              util.getTodayDiscount()));
          discountTextView.setVisibility(View.VISIBLE);
        }
        priceTextView.setText(price);
        priceTextView.setVisibility(View.VISIBLE);
      }
    }

    // Passes the resolved type and SKU name, so the click handlers need not read the builder
    // again.
    setListener(builder.listener, type, builder.soundUtils, builder.skuName);
  }

  /**
   * Every button dismisses the dialog after telling the listener.
   */
  private void setListener(final WelcomeDialogsBuilder.WelcomeDialogsListener listener,
                           final TYPE type,
                           final SoundUtils soundUtils,
                           final String sku) {
    closeImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playBackSound();
        if (listener != null)
          listener.onClosePressed();
        // Dismissed after the listener call, with or without a listener.
        dialog.dismiss();
      }
    });

    primaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playClickSound();
        if (listener != null) {
          // WELCOME and WELCOMEACTIVE continue. Every offer type subscribes with the SKU name,
          // which is null when neither the builder nor the util supplied one.
          if (type == TYPE.WELCOME || type == TYPE.WELCOMEACTIVE) {
            listener.onContinuePressed();
          } else {
            listener.onSubscribePressed(sku);
          }
        }
        dialog.dismiss();
      }
    });

    // Reachable only in WELCOMEBACK, the one type that makes this button visible.
    secondaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (soundUtils != null)
          soundUtils.playClickSound();
        if (listener != null)
          listener.onContinuePressed();
        dialog.dismiss();
      }
    });
  }

  /**
   * Unset ints stay 0.
   */
  public static class WelcomeDialogsBuilder {

    private WelcomeDialogsListener listener;
    private TYPE type;
    private SoundUtils soundUtils;
    private int playTrial;
    /**
     * Optional; without it no price or discount line appears, and it is the fallback source of the
     * SKU name.
     */
    private FreeTrialDiscountUtil util;
    private String skuName;

    public static WelcomeDialogsBuilder newInstance() {
      return new WelcomeDialogsBuilder();
    }

    public WelcomeDialogsBuilder setType(TYPE type) {
      this.type = type;
      return this;
    }

    public WelcomeDialogsBuilder setListener(WelcomeDialogsListener listener) {
      this.listener = listener;
      return this;
    }

    public WelcomeDialogsBuilder setSoundUtil(SoundUtils soundUtils) {
      this.soundUtils = soundUtils;
      return this;
    }

    /** Trial days: received (WELCOME), left (WELCOMEACTIVE) or offered on Play (offers). */
    public WelcomeDialogsBuilder setPlayTrial(int value) {
      this.playTrial = value;
      return this;
    }

    public WelcomeDialogsBuilder setFreeTrialDiscountUtil(FreeTrialDiscountUtil util) {
      this.util = util;
      return this;
    }

    public WelcomeDialogsBuilder setSkuName(String name) {
      this.skuName = name;
      return this;
    }

    public Dialog build(Context context) {
      WelcomeDialogs welcomeDialogs = new WelcomeDialogs(this, context);
      return welcomeDialogs.dialog;
    }

    public interface WelcomeDialogsListener {
      void onContinuePressed();

      /**
       * Receives the SKU name resolved at build time, which may be null.
       */
      void onSubscribePressed(String sku);

      void onClosePressed();
    }
  }

  /**
   * WELCOME and WELCOMEACTIVE are the non-offer types; the other three show the offer and
   * subscribe.
   */
  public enum TYPE {
    UNLOCK,
    WELCOME,
    WELCOMESUBSCRIBE,
    WELCOMEACTIVE,
    WELCOMEBACK
  }
}
