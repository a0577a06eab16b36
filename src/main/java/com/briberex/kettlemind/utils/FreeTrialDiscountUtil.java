package com.briberex.kettlemind.utils;

import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Price maths for a trial/discount offer. The offer comes either from a remote-config promo JSON
 * ({"enabled":bool, "sku":String, "trialDays":int, "discounts":[int per trial day] or
 * "discount":int}) or from a plain discount percentage. The SKU's Play price is the discounted
 * (new) price; the old price is worked back from it and today's discount.
 */
public class FreeTrialDiscountUtil {

  private static final String TAG = FreeTrialDiscountUtil.class.getSimpleName();

  private boolean enabled;
  private String promoSku;
  private int trialDays;
  private int day;
  private int[] discounts = new int[0];
  private SkuDetails sku;

  /**
   * @param promoJson the promo from remote config; unreadable JSON gives a disabled offer
   * @param day       the day of the trial the offer is for, 0 being the first
   * @param sku       the offered SKU, or null to set it later with setSku
   */
  public FreeTrialDiscountUtil(String promoJson, int day, SkuDetails sku) {
    // A negative day is treated as the first day.
    this.day = Math.max(0, day);
    try {
      // A null promoJson throws NullPointerException, which is caught below and gives a disabled
      // offer.
      JSONObject promo = new JSONObject(promoJson);
      enabled = promo.optBoolean("enabled", false);
      // Without "sku", setSku accepts any SKU.
      promoSku = promo.optString("sku", null);
      trialDays = promo.optInt("trialDays", 0);
      // "discounts" takes precedence; "discount" is read only when there is no array. Every entry
      // is clamped to 0..100.
      JSONArray list = promo.optJSONArray("discounts");
      if (list != null) {
        discounts = new int[list.length()];
        for (int i = 0; i < list.length(); i++) {
          discounts[i] = clampPercent(list.optInt(i, 0));
        }
      } else if (promo.has("discount")) {
        discounts = new int[]{clampPercent(promo.optInt("discount", 0))};
      }
    } catch (JSONException | NullPointerException e) {
      Log.w(TAG, "FreeTrialDiscountUtil: unreadable promo " + promoJson);
      enabled = false;
    }
    // The result of setSku is ignored: a refused SKU leaves sku null and both prices "".
    if (sku != null) setSku(sku);
  }

  /**
   * A single discount (percent) on whichever SKU is set; enabled when the discount is positive.
   */
  public FreeTrialDiscountUtil(int discount, SkuDetails sku) {
    discounts = new int[]{clampPercent(discount)};
    enabled = discounts[0] > 0;
    if (sku != null) setSku(sku);
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Takes the SKU the offer is priced on. Refused (false) for a null SKU, one without a price, or
   * one other than the SKU the promo names.
   */
  public boolean setSku(SkuDetails skuDetails) {
    if (skuDetails == null || skuDetails.getPriceAmountMicros() <= 0) return false;
    if (!TextUtils.isEmpty(promoSku) && !promoSku.equals(skuDetails.getSku())) return false;
    this.sku = skuDetails;
    return true;
  }

  public SkuDetails getSku() {
    return sku;
  }

  public String getSkuName() {
    if (sku != null) return sku.getSku();
    return TextUtils.isEmpty(promoSku) ? null : promoSku;
  }

  /** Today's discount in percent (0 when the offer has none). */
  public int getTodayDiscount() {
    return discountForDay(day);
  }

  /** Tomorrow's discount in percent; 0 when the schedule has no later day. */
  public int getNextDayDiscount() {
    // Unlike today's discount, the last entry is not repeated here: past the end of the schedule
    // this gives 0.
    return day + 1 < discounts.length ? discounts[day + 1] : 0;
  }

  /** Trial days left from the offer's day, counting today. */
  public int getDaysLeft() {
    // For example, trialDays 7 at day 2 leaves 5. Past the end it gives 0.
    int total = trialDays > 0 ? trialDays : discounts.length;
    return Math.max(0, total - day);
  }

  /** The price the SKU sells at (already discounted); "" without a SKU. */
  public String getNewPrice() {
    return sku == null ? "" : sku.getPrice();
  }

  /** The price before today's discount, in the SKU's currency; "" without a SKU. */
  public String getOldPrice() {
    if (sku == null) return "";
    int discount = getTodayDiscount();
    // 100 would divide by zero. Both 0 and 100 show the current price as the old one.
    if (discount <= 0 || discount >= 100) return sku.getPrice();
    double newPrice = sku.getPriceAmountMicros() / 1000000d;
    // For example, 4,990,000 micros (4.99) at a 50% discount gives 9.98.
    double oldPrice = newPrice * 100d / (100 - discount);
    return formatPrice(oldPrice, sku.getPriceCurrencyCode());
  }

  private int discountForDay(int d) {
    if (discounts.length == 0) return 0;
    // Days past the schedule repeat its last entry, e.g. [50,30,10] on day 5 gives 10.
    return discounts[Math.min(d, discounts.length - 1)];
  }

  private static int clampPercent(int value) {
    return Math.max(0, Math.min(100, value));
  }

  private static String formatPrice(double amount, String currencyCode) {
    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
    try {
      if (!TextUtils.isEmpty(currencyCode)) {
        Currency currency = Currency.getInstance(currencyCode);
        format.setCurrency(currency);
        // Decimal places follow the currency, e.g. none for JPY. An empty code keeps the locale's
        // own currency.
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
      }
      return format.format(amount);
    } catch (IllegalArgumentException e) {
      // Currency.getInstance rejects unknown codes. The fallback prints two decimals followed by
      // the code.
      return String.format(Locale.US, "%.2f %s", amount, currencyCode);
    }
  }
}
