package com.briberex.kettlemind;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.briberex.kettlemind.multiplayer.model.MyObjectBox;

import io.branch.referral.Branch;
import io.objectbox.BoxStore;

/**
 * Application class: keeps the shared instance, tracks whether any activity is on screen
 * (FOREGROUND / BACKGROUND), and owns the ObjectBox store and the interstitial ad manager.
 */
public class KettleMindApplication extends Application implements Application.ActivityLifecycleCallbacks, Configuration.Provider {

    private static final String TAG = "KettleMindApplication";

    public static final int FOREGROUND = 1;
    public static final int BACKGROUND = 2;
    /**
     * No activity has been started yet in this process (for example, started by a push message).
     */
    private static final int CLOSED = 0;

    private static KettleMindApplication mInstance;

    private int appState = CLOSED;
    private int startedActivities = 0;
    private BoxStore boxStore;
    private boolean boxStoreFailed = false;
    private InterstitialAdManager interstitialAdManager;

    public static KettleMindApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        mInstance = this;
        registerActivityLifecycleCallbacks(this);
        Branch.getAutoInstance(this);
    }

    /**
     * FOREGROUND while at least one activity is started, BACKGROUND once they have all stopped.
     */
    public int getAppState() {
        return appState;
    }

    /**
     * Opened on first use. Returns null when the store cannot be opened (for example when the
     * ObjectBox native library is not available on this platform); the failure is not retried.
     */
    public synchronized BoxStore getBoxStore() {
        if (boxStore == null && !boxStoreFailed) {
            // synchronized so that only one store is ever built, even with callers on several
            // threads.
            try {
                boxStore = MyObjectBox.builder().androidContext(this).build();
            } catch (LinkageError | Exception e) {
                // After a failure, later calls return null at once without trying again.
                boxStoreFailed = true;
                Log.e(TAG, "getBoxStore: unable to open the ObjectBox store", e);
            }
        }
        return boxStore;
    }

    /**
     * WorkManager (the bot's moves) starts on first use with its default configuration.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public synchronized InterstitialAdManager getInterstitialAdManager() {
        if (interstitialAdManager == null) {
            interstitialAdManager = new InterstitialAdManager(this);
        }
        return interstitialAdManager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activity starts are counted, so a switch between two activities (where the new one
        // starts before the old one stops) never drops the count to zero.
        startedActivities++;
        appState = FOREGROUND;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        appState = FOREGROUND;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities <= 0) {
            // Clamped at zero, so a stop with no matching start cannot leave the count negative.
            startedActivities = 0;
            appState = BACKGROUND;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
