package com.briberex.kettlemind.data_handlers;

import java.util.HashMap;
import java.util.Map;

/**
 * The user document: identity, profile, entitlement expiry and per-game progress (keyed by game
 * id). Stored as JSON in AppPreferences and as the Firestore document Users/{uid}. A guest has a
 * null uid.
 */
public class UserDataModel {

    /**
     * A guest has a null uid.
     */
    String uid;
    String fbuid;
    String first_name;
    String last_name;
    String email;
    String photoUrl;
    long created_on;
    long last_modified;
    /** Pro until this time (ms), granted by a verified referral; 0 = none. */
    long expiry_time;
    String purchase_info;
    boolean free_trial_check = true;
    /**
     * Keyed by game id as text; it starts empty, not null, for a newly built user.
     */
    Map<String, UserGameDataModel> user_game_data = new HashMap<>();

    public String getFbuid() {
        return fbuid;
    }

    public String getUid() {
        return uid;
    }
}
