// Stand-in for the Branch SDK's currency codes (see io.branch.referral.Branch).
package io.branch.referral.util;

public enum CurrencyType {
    USD, EUR, GBP, INR, JPY, CAD, AUD;

    /** The currency for an ISO code, or null when the code is not one of these. */
    public static CurrencyType getValue(String code) {
        for (CurrencyType type : values()) {
            if (type.name().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
