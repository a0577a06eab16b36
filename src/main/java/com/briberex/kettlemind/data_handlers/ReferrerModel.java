package com.briberex.kettlemind.data_handlers;

/**
 * The pending referral stored as JSON in AppPreferences (REFERRALOBJECT) by the link handler:
 * {"referrerId":..,"referrerName":..,"referrerPhotoUrl":..}.
 */
public class ReferrerModel {

    /**
     * Filled by JSON parsing, so the field names must match the stored keys.
     */
    private String referrerId;
    private String referrerName;
    private String referrerPhotoUrl;

    public String getReferrerId() {
        return referrerId;
    }

    public String getReferrerName() {
        return referrerName;
    }

    public String getReferrerPhotoUrl() {
        return referrerPhotoUrl;
    }
}
