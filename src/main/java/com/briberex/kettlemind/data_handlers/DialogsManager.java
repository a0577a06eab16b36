package com.briberex.kettlemind.data_handlers;

import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.TimeUtil;

/**
 * Paces the prompts shown after games and the launch promo. Games played since the last prompt
 * are counted in AppPreferences (plays consumed); a prompt may show once that count reaches the
 * remote threshold, and the prompts take turns (subscription, rate us, sign in, referral). The
 * promo shows at most once a day.
 */
public class DialogsManager {

    public enum DIALOG_TYPES {SUBSCRIPTION, RATE_US, AUTHENTICATION, REFERRAL}

    private static final String LAST_DIALOG = "last_dialog";
    private static final String PROMO_DAY = "promo_day";

    public static boolean canPlayPromoDialog() {
        String day = AppPreferences.getInstance().getUserDialogData(PROMO_DAY);
        // No stored day means no promo has shown yet. The stored day is compared as text with
        // today's day number.
        return day == null || !day.equals(String.valueOf(TimeUtil.getUnixDayNumber()));
    }

    public static void playPromoDialogShown() {
        // The value comes first and the key second, the reverse of getUserDialogData.
        AppPreferences.getInstance().setUserDialogData(String.valueOf(TimeUtil.getUnixDayNumber()), PROMO_DAY);
    }

    public static void incrementGamesSinceLastDialog() {
        AppPreferences.getInstance().setPlaysConsumed(AppPreferences.getInstance().getPlaysConsumed() + 1);
    }

    /**
     * True once at least promptToShow games were played since the last prompt.
     */
    public static boolean canShowDialog(int promptToShow) {
        // For example, with a threshold of 3 a prompt may show on the third game after the
        // previous one.
        return AppPreferences.getInstance().getPlaysConsumed() >= promptToShow;
    }

    /**
     * The prompt after the one shown last, in turn.
     */
    public static DIALOG_TYPES getNextDialog() {
        DIALOG_TYPES[] types = DIALOG_TYPES.values();
        int last = -1;
        try {
            String value = AppPreferences.getInstance().getUserDialogData(LAST_DIALOG);
            if (value != null) {
                last = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            last = -1;
        }
        // The stored value is an ordinal. Last REFERRAL (3) gives (3 + 1 + 4) % 4 = 0,
        // SUBSCRIPTION. No value (-1) also gives SUBSCRIPTION. Reordering the enum changes which
        // prompt follows a stored value.
        return types[(last + 1 + types.length) % types.length];
    }

    public static void subscriptionDialogShown() {
        dialogShown(DIALOG_TYPES.SUBSCRIPTION);
    }

    public static void ratingDialogShown() {
        dialogShown(DIALOG_TYPES.RATE_US);
    }

    public static void authenticationDialogShown() {
        dialogShown(DIALOG_TYPES.AUTHENTICATION);
    }

    public static void refferalDialogShown() {
        dialogShown(DIALOG_TYPES.REFERRAL);
    }

    private static void dialogShown(DIALOG_TYPES type) {
        // Resetting the play count makes the next prompt wait for a full threshold of games again.
        AppPreferences.getInstance().setPlaysConsumed(0);
        AppPreferences.getInstance().setUserDialogData(String.valueOf(type.ordinal()), LAST_DIALOG);
    }
}
