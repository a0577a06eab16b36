package com.briberex.kettlemind.preferences;

/**
 * Preference keys shared by AppPreferences.
 */
public class Keys {

    /**
     * Local URI (as a string) of the profile picture picked on this device.
     */
    public static final String PROFILE_IMAGE = "PROFILE_IMAGE";

    /**
     * Holds constants only and is never instantiated.
     */
    private Keys() {
    }
}
