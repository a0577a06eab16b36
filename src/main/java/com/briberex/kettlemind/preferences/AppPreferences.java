/*
 * Keeps the app's saved settings and counters in one private SharedPreferences file, reached
 * through a singleton that is created on first use. getInstance opens the file before it builds
 * the object. Every getter and setter then reads or writes one key in that file. Setters use
 * apply, so the value changes in memory at once and reaches disk later. Building the instance also
 * starts a background HTTP fetch of a JSON config, whose result later overwrites two in-memory ad
 * counts. A few values, such as LoggedIn, the two session maps and SingularInit, live only in
 * memory and reset when the process restarts.
 */
package com.briberex.kettlemind.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.briberex.kettlemind.KettleMindApplication;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class to store and retrieve different type of keys. These values
 * should to persist across app sessions
 *
 */

public class AppPreferences {

    /**
     * Held in memory only and never written to the preferences file, so it reads false again after
     * each process start.
     */
    public boolean LoggedIn = false;
    /**
     * Maps a game-over session count to a label string and holds 13 thresholds from 1 to 500,
     * filled in the constructor. A lookup with any count that is not one of these returns null.
     */
    public HashMap<Integer, String> GameSession = new HashMap<>();
    /**
     * Uses the same thresholds as GameSession, mapped to app-start labels. Both maps are public
     * and mutable, so any change a caller makes lasts for the life of the singleton.
     */
    public HashMap<Integer, String> AppSession = new HashMap<>();
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static AppPreferences mInstance;
    /**
     * Static and assigned in getInstance before the constructor runs. Every accessor below uses it
     * without a null check.
     */
    private static SharedPreferences mSharedpreferences;
    /**
     * Name of the private preferences file. Changing it makes every stored value read back as its
     * default.
     */
    private final static String PREFERENCE_FILE = "KETTEL_MIND";
    /**
     * Default used until the remote config has been fetched and parsed. It stays 25 if the fetch
     * or the parse fails.
     */
    private int SingularAddCount = 25;
    /**
     * Also starts at 25 and is changed only in onPostExecute.
     */
    private int KochavaAdCount = 25;
    /**
     * Address of the ad-count JSON, fetched once each time the instance is constructed.
     */
    private String SingularAdCountURL="https://adconfig.example/settings/ad_count.json";
    /**
     * In-memory flag set through setSingularSession and never persisted.
     */
    private boolean SingularInit = false;


    /**
     * Singleton constructor
     */
    private AppPreferences() {
        // Starts the network fetch before the maps are filled. The fetch runs in the background,
        // so the constructor returns without waiting for the counts.
        setAdCount();
        // Game-over thresholds are 1, 2, 5, then steps of 10 up to 50, then steps of 100 up to
        // 500.
        GameSession.put(1,"KM_SESSION_1");
        GameSession.put(2,"KM_SESSION_2");
        GameSession.put(5,"KM_SESSION_5");
        GameSession.put(10,"KM_SESSION_10");
        GameSession.put(20,"KM_SESSION_20");
        GameSession.put(30,"KM_SESSION_30");
        GameSession.put(40,"KM_SESSION_40");
        GameSession.put(50,"KM_SESSION_50");
        GameSession.put(100,"KM_SESSION_100");
        GameSession.put(200,"KM_SESSION_200");
        GameSession.put(300,"KM_SESSION_300");
        GameSession.put(400,"KM_SESSION_400");
        GameSession.put(500,"KM_SESSION_500");
        // App-start thresholds use the same thirteen counts with their own labels.
        AppSession.put(1,"KM_START_SESSION_1");
        AppSession.put(2,"KM_START_SESSION_2");
        AppSession.put(5,"KM_START_SESSION_5");
        AppSession.put(10,"KM_START_SESSION_10");
        AppSession.put(20,"KM_START_SESSION_20");
        AppSession.put(30,"KM_START_SESSION_30");
        AppSession.put(40,"KM_START_SESSION_40");
        AppSession.put(50,"KM_START_SESSION_50");
        AppSession.put(100,"KM_START_SESSION_100");
        AppSession.put(200,"KM_START_SESSION_200");
        AppSession.put(300,"KM_START_SESSION_300");
        AppSession.put(400,"KM_START_SESSION_400");
        AppSession.put(500,"KM_START_SESSION_500");
    }

    /**
     * gets shared instance of the singleton class
     *
     * @return Application preferences
     */
    public static synchronized AppPreferences getInstance() {
        // Creation happens under the class lock, so concurrent first callers cannot build two
        // instances or start two fetches.
        if (mInstance == null) {
            // Must run before new AppPreferences(), because the accessors rely on
            // mSharedpreferences. MODE_PRIVATE limits the file to this app.
            mSharedpreferences = KettleMindApplication.getInstance().getSharedPreferences(PREFERENCE_FILE,
                    Context.MODE_PRIVATE);
            mInstance = new AppPreferences();
        }
        return mInstance;
    }

    public int getAdCount(){
        // Returns 25 until FetchJsonTask has delivered a parsed count. A caller reading right
        // after the first getInstance will usually still see the default.
        return SingularAddCount;
    }
    private void setAdCount(){
       // Creates a new task on each call. It is called only from the private constructor, so the
       // fetch runs once per process.
       FetchJsonTask fetchJsonTask = new FetchJsonTask();
       // Returns at once; the result arrives later through onPostExecute.
       fetchJsonTask.execute(SingularAdCountURL);
    }
    public int getKochavaAdCount(){
        // Like getAdCount, this returns 25 until the fetch completes with a readable value.
        return KochavaAdCount;
    }

    /**
     * sets the first launch value
     *
     * @param isFirstLaunch set true for the first time after app is launched
     */
    public void setFirstLaunch(boolean isFirstLaunch) {
        // Every setter follows this pattern: open an editor, put one key, then apply. apply
        // updates the in-memory copy at once and writes to disk in the background, so a get
        // straight after a set sees the new value.
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("FIRST_LAUNCH", isFirstLaunch);
        editor.apply();
    }

    public void setGameOverSessionCount(int sessionID){
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("game_over_session", sessionID);
        editor.apply();
    }
    public int getGameOverSessionCount() {
        // Defaults to 1 when nothing has been stored yet.
        return mSharedpreferences.getInt("game_over_session", 1);
    }

    public void setAppSessionCount(int sessionID){
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("app_start_session", sessionID);
        editor.apply();
    }
    public int getAppSessionCount() {
        // Defaults to 1, like the game-over count.
        return mSharedpreferences.getInt("app_start_session", 1);
    }

    public void setSingularSession(boolean session) {
        // Logs each change under the tag Singular before storing it.
        Log.d("Singular","Singular init value set to " + session);
        // Kept in memory only, so it reads false again after a process restart.
        SingularInit = session;
    }
    public boolean getSingularSession(){
        return SingularInit;
    }

    /**
     * gets the state of first launch
     *
     * @return true if the first launch is true
     */
    public boolean isFirstLaunch() {
        // An unset value reads as true, so a fresh install reports a first launch until false has
        // been stored.
        return mSharedpreferences.getBoolean("FIRST_LAUNCH", true);
    }

    /**
     * Sets the user data for the given type
     */
    public void setUserData(String shared_data, String type) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // The caller's type string is used as the key itself. setRewardVideoCount also uses raw
        // type keys, so the same type string in either method refers to the same entry.
        editor.putString(type, shared_data);
        editor.apply();
    }

    /**
     * gets the user data saved in preferences
     */
    public String getUserData(String type) {
        // Returns null when nothing is stored under the given type.
        return mSharedpreferences.getString(type, null);
    }

    /**
     * Set the user stats data
     */
    public void setUserStatsData(String shared_data, String type) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // A STATS suffix keeps stats apart from the raw keys used by setUserData. For example,
        // type "daily" is stored under "dailySTATS".
        editor.putString(type + "STATS", shared_data);
        editor.apply();
    }

    /**
     * gets the stats data saved in preferences
     */
    public String getUserStatsData(String type) {
        // Must add the same suffix as the setter to find the entry.
        return mSharedpreferences.getString(type + "STATS", null);
    }

    /**
     * Sets the theme chosen by user
     */
    public void setThemeStatus(int theme) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("THEME", theme);
        editor.apply();
    }

    /**
     * Gets the theme chosen by user
     */
    public int getThemeStatus() {
        // A value of -1 means no theme has been stored yet.
        return mSharedpreferences.getInt("THEME", -1);
    }

    /**
     * Sets the email login ID
     */
    public void setEmailLoginID(String ID) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString("EMAIL_LOGIN_ID", ID);
        editor.apply();
    }

    /**
     * Gets the email login ID
     */
    public String getEmailLoginID() {
        // Null until an ID has been stored.
        return mSharedpreferences.getString("EMAIL_LOGIN_ID", null);
    }

    /**
     * Set the current linking provider
     */
    public void setlinkingProvider(String provider) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString("LINKING_PROVIDER", provider);
        editor.apply();
    }

    /**
     * gets the current linking provider
     */
    public String getlinkingProvider() {
        // Null until a provider has been stored.
        return mSharedpreferences.getString("LINKING_PROVIDER", null);
    }

    /**
     * Set Login Skipped value whether user has skipped the login option or not
     */
    public void setLoginSkipped(boolean skipped) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("LOGIN_SKIPPED", skipped);
        editor.apply();
    }

    /**
     * Gets Login Skipped value whether user has skipped the login option or not
     */
    public boolean getLoginSkipped() {
        // Reads false until the user's choice has been stored.
        return mSharedpreferences.getBoolean("LOGIN_SKIPPED", false);
    }

    /**
     * Sets the time of the next sync
     */
    public void setNextSyncAfter(long val) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putLong("NEXTSYNC", val);
        editor.apply();
    }

    /**
     * Gets the time of the next sync, defaulting to now
     */
    public long getNextSyncAfter() {
        // If no sync time has been stored, this returns the current time, so a caller comparing it
        // with the present finds the sync due at once.
        return mSharedpreferences.getLong("NEXTSYNC", System.currentTimeMillis());
    }

    /**
     * Sets Games Played after sync as an integer
     */
    public void setGamesAfterLastSync(int games) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("GAMESAFTERSYNC", games);
        editor.apply();
    }

    /**
     * Gets Games Played after sync as an integer
     */
    public int getGamesAfterLastSync() {
        // Zero when no count is stored.
        return mSharedpreferences.getInt("GAMESAFTERSYNC", 0);
    }

    /**
     * Sets profile image URI as string
     */
    public void setProfileImage(Uri uri) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // A null uri throws a NullPointerException here before anything is written.
        editor.putString(Keys.PROFILE_IMAGE, uri.toString());
        editor.apply();
    }

    /**
     * Gets profile image URI as string
     */
    public String getProfileImage() {
        // Null after clearProfileImage, or if no image was ever set.
        return mSharedpreferences.getString(Keys.PROFILE_IMAGE, null);
    }

    /**
     * Clears profile image URI
     */
    public void clearProfileImage() {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // Passing null to putString removes the key, so getProfileImage returns null afterwards.
        editor.putString(Keys.PROFILE_IMAGE, null);
        editor.apply();
    }

    /**
     * Sets FB map status
     */
    public void setFBMapStatus(boolean status) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("FBMAPUPDATED", status);
        editor.apply();
    }

    /**
     * Gets FB map status
     */
    public boolean getFBMapStatus() {
        // Reads false until a status has been stored.
        return mSharedpreferences.getBoolean("FBMAPUPDATED", false);
    }

    /**
     * Sets Training Achievement notification
     */
    public void setTrainingAchievementNotification(boolean enable) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("TRAINING_ACHIEVEMENT_NOTIFICATION", enable);
        editor.apply();
    }

    /**
     * Gets Training Achievement notification
     */
    public boolean getTrainingAchievementNotification() {
        // Each notification toggle, here and below, defaults to true, so an unset toggle counts as
        // enabled.
        return mSharedpreferences.getBoolean("TRAINING_ACHIEVEMENT_NOTIFICATION", true);
    }

    /**
     * Sets Week Report notification
     */
    public void setWeekReportNotification(boolean enable) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("WEEK_REPORT_NOTIFICATION", enable);
        editor.apply();
    }

    /**
     * Gets Week Report notification
     */
    public boolean getWeekReportNotification() {
        return mSharedpreferences.getBoolean("WEEK_REPORT_NOTIFICATION", true);
    }

    /**
     * Sets Sale notification
     */
    public void setSaleNotification(boolean enable) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("SALE_NOTIFICATION", enable);
        editor.apply();
    }

    /**
     * Gets Sale notification
     */
    public boolean getSaleNotification() {
        return mSharedpreferences.getBoolean("SALE_NOTIFICATION", true);
    }

    /**
     * Sets Daily Training Reminder notification
     */
    public void setDailyTrainingNotification(boolean enable) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("DAILY_TRAINING_NOTIFICATION", enable);
        editor.apply();
    }

    /**
     * Gets Daily Training Reminder notification
     */
    public boolean getDailyTrainingNotification() {
        return mSharedpreferences.getBoolean("DAILY_TRAINING_NOTIFICATION", true);
    }

    /**
     * Sets whether the free trial is disabled
     */
    public void setDisableFreeTrial(boolean status) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("trial_status", status);
        editor.apply();
    }

    /**
     * Gets whether the free trial is disabled
     */
    public boolean getDisableFreeTrial() {
        // Reads false until a status has been stored.
        return mSharedpreferences.getBoolean("trial_status", false);
    }

    /**
     * Gets whether the force version update is "never ask again" or not
     */
    public boolean getIsCheckedNeverAskAgain() {
        // Reads false until the checkbox state has been stored.
        return mSharedpreferences.getBoolean("FORCE_UPDATE_NEVER_ASK_AGAIN", false);
    }

    /**
     * Sets whether the force version update is "never ask again" or not
     */
    public void setIsCheckedNeverAskAgain(boolean checked) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("FORCE_UPDATE_NEVER_ASK_AGAIN", checked);
        editor.apply();
    }

    /**
     * Sets Rewarded Video Details
     */
    public void setRewardVideoCount(String count, String type) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // Uses the same raw-key scheme as setUserData, so the two methods share entries when given
        // the same type.
        editor.putString(type, count);
        editor.apply();
    }

    /**
     * Gets Rewarded Video Details
     */
    public String getRewardVideoCount(String type) {
        return mSharedpreferences.getString(type, null);
    }

    /**
     * Set Free Trial Period
     */
    public void setFreeTrialPeriod(String period) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString("FREETRIAL_PERIOD", period);
        editor.apply();
    }

    /**
     * Gets Free Trial Period
     */
    public String getFreeTrialPeriod() {
        // Null until a period has been stored.
        return mSharedpreferences.getString("FREETRIAL_PERIOD", null);
    }

    /**
     * Sets when the Free Trial Message was shown
     */
    public void setFreeTrialMessageShownOn(long milis) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putLong("FREETRIAL_MESSAGE", milis);
        editor.apply();
    }

    /**
     * Gets when the Free Trial Message was shown
     */
    public long getFreeTrialMessageShownOn() {
        // Zero when the message has never been recorded as shown.
        return mSharedpreferences.getLong("FREETRIAL_MESSAGE", 0);
    }

    /**
     * Sets Today's Order details. Sets the user today model in preference.
     *
     * @param todayDetail the model to set
     */
    public void setTodayOrder(String todayDetail) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString("todays_order_model", todayDetail);
        editor.apply();
    }

    /**
     * Get Today's Order details. Gets the user today model from the stored
     * preference.
     *
     * @return the stored today model
     */
    public String getTodayOrder() {
        // Stored as a plain string; parsing it is left to the caller.
        return mSharedpreferences.getString("todays_order_model", null);
    }

    /**
     * Check if the free trial check is enabled or disabled.
     *
     * @return True if check is enabled. False otherwise
     */
    public boolean getIsFreeTrialCheck() {
        // Defaults to true, so the check counts as enabled until it is turned off.
        return mSharedpreferences.getBoolean("FREETRIAL_CHECK", true);
    }

    /**
     * Sets the flag to enabled or disabled free trial check.
     *
     * @param enabled true to enable the check. False otherwise
     */
    public void setFreeTrialCheck(boolean enabled) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("FREETRIAL_CHECK", enabled);
        editor.apply();
    }

    /**
     * Sets the test flag in preference
     */
    public void setTestPref(String flag) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // The key is spelled TEST_PERF, and getTestPref must use the same spelling.
        editor.putString("TEST_PERF", flag);
        editor.apply();
    }

    /**
     * Get the test flag in preference
     */
    public String getTestPref() {
        return mSharedpreferences.getString("TEST_PERF", null);
    }

    /**
     * Sets the interface sound enabled or disabled
     */
    public void setInterfaceSound(boolean enabled) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("INTERFACE_SOUNDS", enabled);
        editor.apply();
    }

    /**
     * Get true if the Interface sound is enabled or not
     */
    public boolean getInterfaceSound() {
        // Sounds default to enabled when unset.
        return mSharedpreferences.getBoolean("INTERFACE_SOUNDS", true);
    }

    /**
     * Sets the background sound enabled or disabled
     */
    public void setBackgroundSound(boolean enabled) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("BACKGROUND_MUSIC", enabled);
        editor.apply();
    }

    /**
     * Get true if the background sound is enabled or not
     */
    public boolean getBackgroundSound() {
        return mSharedpreferences.getBoolean("BACKGROUND_MUSIC", true);
    }

    public void setAppFirstLaunch(boolean hasLaunched) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("APP_FIRST_LAUNCH", hasLaunched);
        editor.apply();
    }

    public boolean isAppFirstLaunch() {
        // Reads true on a fresh install. It uses a different key from FIRST_LAUNCH, so the two
        // flags are tracked separately.
        return mSharedpreferences.getBoolean("APP_FIRST_LAUNCH", true);
    }

    public void setRedirectNotification(String isNotificationRedirect) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString("KEY_FOR_NOTIFICATIONS", isNotificationRedirect);
        editor.apply();
    }

    public String getRedirectNotification() {
        // Null when no redirect value has been stored.
        return mSharedpreferences.getString("KEY_FOR_NOTIFICATIONS", null);
    }


    public void setRewardVideoConsumed(int data) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("rewardvideo_consumed", data);
        editor.apply();
    }

    public int getRewardVideoConsumed() {
        // Zero until a value has been stored.
        return mSharedpreferences.getInt("rewardvideo_consumed", 0);
    }


    public void setInterstitialCount(int limit) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // Overwrites the stored value rather than adding to it, so callers must pass the full
        // count.
        editor.putInt("interstitial_count", limit);
        editor.apply();
    }
    public void setSingularAdCountReached(boolean value){
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("singular_adcount_limit", value);
        editor.apply();

    }
    public boolean getSingularAdCountReached(){
        // Reads false until the limit has been recorded.
        return mSharedpreferences.getBoolean("singular_adcount_limit",false);
    }

    public int getInterstitialCount() {
        // Zero until a count has been stored.
        return mSharedpreferences.getInt("interstitial_count", 0);
    }
    public void setRewardedCount(int limit) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("rewarded_count", limit);
        // Overwrites the stored value, like setInterstitialCount.
        editor.apply();
    }

    public int getRewardedCount() {
        return mSharedpreferences.getInt("rewarded_count", 0);
    }


    public void setRewardVideoLeft(int data) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("rewardvideo_state", data);
        editor.apply();
    }

    public int getRewardVideoLeft() {
        // Zero until a value has been stored.
        return mSharedpreferences.getInt("rewardvideo_state", 0);
    }


    public void setTodayDate(long data) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putLong("today_date", data);
        editor.apply();
    }

    public long getTodayDate() {
        // Zero when no date has been stored.
        return mSharedpreferences.getLong("today_date", 0);
    }


    public void setPreviousDate(long data) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putLong("previous_date", data);
        editor.apply();
    }

    public long getPreviousDate() {
        // Same zero default as getTodayDate.
        return mSharedpreferences.getLong("previous_date", 0);
    }


    public void setRewardEnabled(boolean data) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("rewardvideo_enable", data);
        editor.apply();
    }

    public boolean getRewardEnabled() {
        // Reads false until it has been enabled.
        return mSharedpreferences.getBoolean("rewardvideo_enable", false);
    }

    public void setFreeTrialStarted(boolean data) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("FREETRIAL_Start", data);
        editor.apply();
    }

    public boolean getFreeTrialOver() {
        // Reads the FREETRIAL_Start key that setFreeTrialStarted writes.
        return mSharedpreferences.getBoolean("FREETRIAL_Start", false);
    }

    public void setPromptsEnabled(boolean promptsEnabled) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("prompt_enable", promptsEnabled);
        editor.apply();
    }

    public boolean getPromptsEnabled() {
        // Reads false until it has been enabled.
        return mSharedpreferences.getBoolean("prompt_enable", false);
    }

    public void setPlaysConsumed(int plays) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("plays_consumed", plays);
        editor.apply();
    }

    public int getPlaysConsumed() {
        // Zero until a value has been stored.
        return mSharedpreferences.getInt("plays_consumed", 0);
    }

    public void setPlaysLeft(int plays) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("plays_prompt_state", plays);
        editor.apply();
    }

    public int getPlaysLeft() {
        // Unlike the other counters here, this one defaults to 10 rather than 0.
        return mSharedpreferences.getInt("plays_prompt_state", 10);
    }

    public void setAlernatePrompt(boolean status) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("alternate_prompt", status);
        editor.apply();
    }

    public boolean getAlernatePrompt() {
        // Reads false until it has been set.
        return mSharedpreferences.getBoolean("alternate_prompt", false);
    }


    public void setReferralObject(String referralObject) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString("REFERRALOBJECT", referralObject);
        editor.apply();
    }

    public String getReferralObject() {
        // Null until a referral string has been stored.
        return mSharedpreferences.getString("REFERRALOBJECT", null);
    }

    public void setOpenGameLink(String openGameLink) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // The key is a fixed literal string that the getter repeats exactly. Changing either copy
        // makes the stored value unreachable.
        editor.putString("fwergaewfaf", openGameLink);
        editor.apply();
    }

    public String getOpenGameLink() {
        return mSharedpreferences.getString("fwergaewfaf", null);
    }


    public void setTriggerTrainingRefresh(boolean refresh) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("REFRESHTRAINING", refresh);
        editor.apply();
    }

    public boolean getTriggerTrainingRefresh() {
        // Reads false until a refresh has been requested.
        return mSharedpreferences.getBoolean("REFRESHTRAINING", false);
    }

    public void setAffiliateDetails(String affiliateDetails) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // Uses the same fixed-literal key scheme; getAffiliateDetails must use the identical
        // string.
        editor.putString("qedwfwe3fw", affiliateDetails);
        editor.apply();
    }

    public String getAffiliateDetails() {
        return mSharedpreferences.getString("qedwfwe3fw", null);
    }

    public void setAutoRenew(boolean renew) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("wfweqrgewrht3434", renew);
        editor.apply();
    }

    public boolean getAutoRenew() {
        // Reads false until it has been set.
        return mSharedpreferences.getBoolean("wfweqrgewrht3434", false);
    }

    public String getUserDialogData(String type) {
        // A fixed prefix is put in front of type, keeping dialog entries apart from the raw keys
        // that getUserData uses.
        return mSharedpreferences.getString("wedfqf34gqrg" + type, null);
    }

    public void setUserDialogData(String shared_data, String type) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString("wedfqf34gqrg" + type, shared_data);
        editor.apply();
    }

    public void setRatingPromptEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("rating_prompt", enabled);
        editor.apply();
    }

    public boolean getRatingPromptEnabled() {
        // Defaults to true, so the prompt counts as enabled until it is turned off.
        return mSharedpreferences.getBoolean("rating_prompt", true);
    }


    public void setInterstitialShownOn(long current) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putLong("INTERSTITIAL_LASTSHOWN", current);
        editor.apply();
    }

    public long getInterstitialShownOn() {
        // Zero when no interstitial time has been recorded.
        return mSharedpreferences.getLong("INTERSTITIAL_LASTSHOWN", 0);
    }

    public void setShowingFreeTrialSku(boolean enabled) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean("freetrialsku_enabled", enabled);
        editor.apply();
    }

    public boolean getShowingFreeTrialSku() {
        // Reads false until it has been enabled.
        return mSharedpreferences.getBoolean("freetrialsku_enabled", false);
    }

    /**
     * Set the user data for Analystics
     */
    public void setUserAnalyticsData(String shared_data, String type) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        // Uses a suffix scheme like the stats data; for example, type "x" is stored under
        // "xlast_analyticssync".
        editor.putString(type + "last_analyticssync", shared_data);
        editor.apply();
    }

    /**
     * gets the user data saved in preferences for Analytics
     */
    public String getUserAnalyticsData(String type) {
        return mSharedpreferences.getString(type + "last_analyticssync", null);
    }


    public void setSFTOfferData(String name) {
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString("sft_offer", name);
        editor.apply();
    }

    public String getSFTOfferData() {
        // Null until offer data has been stored.
        return mSharedpreferences.getString("sft_offer", null);
    }

    public void setRewardDialogSkipCount(int count){
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt("KEY_REWARDVIDEOSKIPCOUNT", count);
        editor.apply();
    }

    public int getRewardDialogSkipCount() {
        // Zero until a count has been stored.
        return mSharedpreferences.getInt("KEY_REWARDVIDEOSKIPCOUNT", 0);
    }

    public long getSFTSeenCount() {
        // A value of -1 means the item has never been marked; it is the starting point for the
        // counter in markSFTSeen.
        return mSharedpreferences.getLong("KEY_SFTSEENCOUNT", -1);
    }

    public void markSFTSeen() {
        // Reads, adds one, then writes. Starting from the -1 default, the first call stores 0 and
        // the second stores 1, so the stored value is one less than the number of calls.
        long currentCount = getSFTSeenCount();
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putLong("KEY_SFTSEENCOUNT", currentCount + 1);
        editor.apply();
    }

    /**
     * Downloads one JSON document in doInBackground, then copies its count into the singleton's
     * fields in onPostExecute. As an inner class, it writes those fields directly.
     */
    private class FetchJsonTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            // Only the first argument is used; setAdCount passes SingularAdCountURL.
            String urlString = params[0]; // URL to the JSON file
            JSONObject jsonObject = null;
            try {
                URL url = new URL(urlString);
                // openConnection does not send anything yet; the request is made by getInputStream
                // below.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    // HttpURLConnection throws an IOException here for error status codes. Control
                    // then reaches the catch, and the task returns null.
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The line breaks removed by readLine are added back; JSON parsing ignores
                        // them.
                        result.append(line).append("\n");
                    }
                    reader.close();
                    in.close();
                    // Throws a JSONException when the body is not a JSON object, which leaves
                    // jsonObject null.
                    jsonObject = new JSONObject(result.toString());
                } finally {
                    // Runs whether reading succeeded or failed, and releases the connection.
                    urlConnection.disconnect();
                }
            } catch (IOException | JSONException e) {
                // Failures are only printed; the caller receives null.
                e.printStackTrace();
            }
            // Returns null on any network or parse failure, and the parsed object otherwise.
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Logs even when the object is null.
            Log.d("Singular",jsonObject + "printing Singular AdCount json object");
            if (jsonObject != null) {
                // Process the JSON object
                try {
                    // getInt throws when the key is missing or cannot be read as an int. The catch
                    // then leaves both counts at their earlier values, which stay 25 on a first
                    // run.
                    SingularAddCount = jsonObject.getInt("SingularAdCount");
                    KochavaAdCount = jsonObject.getInt("SingularAdCount");
                    System.out.println("Singular Ad Count " + SingularAddCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null result leaves both counts at their defaults.
                Log.d("Singiular","null json object");
            }
        }
    }
}
