/*
 * Each of the four switches is first set from its stored value and only then given a listener. The
 * listener plays a click, stores the new value and calls updateTopic with a topic name taken from
 * string resources. updateTopic subscribes or unsubscribes through FirebaseMessaging and shows a
 * toast when the task fails. SoundUtils is created in onCreate and released and nulled in
 * onDestroy, and every use checks it for null.
 */
package com.briberex.kettlemind;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.SoundUtils;

/**
 * Notification settings: one switch per push topic. The choice is stored in AppPreferences (read
 * by HomeActivity) and the device is subscribed to or unsubscribed from the topic at once.
 */
public class NotificationActivity extends AppCompatActivity {

    private static final String TAG = "NotificationActivity";
    /**
     * Null after onDestroy; playClick and the up handler check it before use.
     */
    private SoundUtils soundUtils;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        soundUtils = new SoundUtils(this);

        Toolbar toolbar = findViewById(R.id.toolbar_notifications);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the title and up arrow are set only when a bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.notifications_title);
            // The up arrow is handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Switch sales = findViewById(R.id.switch_sales_offers);
        Switch weekReports = findViewById(R.id.switch_week_reports);
        Switch achievements = findViewById(R.id.switch_training_achievements);
        Switch dailyTraining = findViewById(R.id.switch_daily_training);

        // Set before the listeners so the initial state is neither played nor written back.
        sales.setChecked(AppPreferences.getInstance().getSaleNotification());
        weekReports.setChecked(AppPreferences.getInstance().getWeekReportNotification());
        achievements.setChecked(AppPreferences.getInstance().getTrainingAchievementNotification());
        dailyTraining.setChecked(AppPreferences.getInstance().getDailyTrainingNotification());

        // Each listener stores the choice before calling updateTopic, so the preference follows
        // the switch whatever the network result.
        sales.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playClick();
                AppPreferences.getInstance().setSaleNotification(isChecked);
                // The topic name comes from string resources, so subscribe and unsubscribe use the
                // same name for a switch.
                updateTopic(getString(R.string.topic_sales_and_offers), isChecked);
            }
        });
        weekReports.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playClick();
                AppPreferences.getInstance().setWeekReportNotification(isChecked);
                updateTopic(getString(R.string.topic_week_reports), isChecked);
            }
        });
        achievements.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playClick();
                AppPreferences.getInstance().setTrainingAchievementNotification(isChecked);
                updateTopic(getString(R.string.topic_training_achievements), isChecked);
            }
        });
        dailyTraining.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playClick();
                AppPreferences.getInstance().setDailyTrainingNotification(isChecked);
                updateTopic(getString(R.string.topic_daily_training), isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, so coming back to the screen logs it again.
        mFirebaseAnalytics.setCurrentScreen(this, "Notification Settings ", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow plays the back sound and closes the screen.
        if (item.getItemId() == android.R.id.home) {
            if (soundUtils != null) {
                soundUtils.playBackSound();
            }
            finish();
            return true;
        }
        // Other menu items get the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the sound resources; nulling the field makes any later click handler skip the
        // sound.
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }

    private void playClick() {
        if (soundUtils != null) {
            soundUtils.playClickSound();
        }
    }

    /**
     * The stored choice stands even if the messaging service cannot be reached now; the user is
     * told so.
     */
    private void updateTopic(String topic, boolean subscribe) {
        try {
            // Both calls return a Task, so one listener handles either direction.
            Task<Void> task = subscribe
                    ? FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    : FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // A failed task leaves the switch and the stored value as they are. The toast
                    // is skipped while the activity is finishing.
                    if (!task.isSuccessful() && !isFinishing()) {
                        Toast.makeText(NotificationActivity.this, R.string.notifications_update_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // An exception while starting the task is only logged, and no toast is shown.
            Log.e(TAG, "updateTopic: " + topic, e);
        }
    }
}
