package com.briberex.kettlemind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs the app as a user does under Robolectric: from the launcher intent, screen after screen. */
public final class AppDriver {

    /** The screens started so far, to stop them all or to drive one's lifecycle. */
    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    private AppDriver() {
    }

    /** Forgets the process-wide state that a new app process would not have. */
    public static void freshProcess() {
        // Clearing these static fields makes the next getInstance or use build new state, as a new
        // process would.
        for (String[] field : new String[][]{
                {"com.briberex.kettlemind.preferences.AppPreferences", "mInstance"},
                {"com.briberex.kettlemind.data_handlers.GameDataManager", "mInstance"},
                {"com.briberex.kettlemind.data_handlers.RewardVideoGlobalListner", "mInstance"},
                {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "instance"},
                {"com.briberex.kettlemind.HomeActivity", "mBillingManager"},
                {"com.briberex.kettlemind.fcm.KMFirebaseMessagingService", "notificationListener"},
                {"com.briberex.kettlemind.multiplayer.data.FriendsDataHelper", "instance"},
                {"com.briberex.kettlemind.multiplayer.BotBackgroundJob", "listener"}}) {
            setStatic(field[0], field[1], null);
        }
        for (String topic : com.google.firebase.messaging.FirebaseMessaging.getInstance().getSubscribedTopics()) {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        com.google.firebase.auth.FirebaseAuth.resetForTests();
        com.google.firebase.firestore.FirebaseFirestore.resetForTests();
        com.android.billingclient.api.BillingClient.clearTestPurchases();
        // The old screens are forgotten, not stopped or destroyed.
        controllers.clear();
    }

    /** Sets a static field, as a new process would find it. */
    public static void setStatic(String className, String name, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the manifest's launcher intent names. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest names no launcher activity, and start then fails.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and makes the screen visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets posted and delayed work run, as the seconds after a screen opens do. */
    public static void idle() {
        // Five one-second steps advance the looper clock by 5 s. Delayed work due within that time
        // runs, in step order.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** The lifecycle of a screen this driver started. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        // Only screens opened through start() are known here.
        throw new AssertionError("not started here: " + activity);
    }

    /** Every screen stops, as when the user leaves the app. */
    public static void toBackground() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Paused, then stopped, in the order they were started; none is destroyed.
            controller.pause().stop();
        }
        idle();
    }

    /**
     * Waits for Home's free-trial answer, which comes from another thread, and returns the launch
     * offer it brings while that shows (null when none does).
     */
    public static Dialog launchOffer(HomeActivity home) {
        // The answer comes from another thread, so real time must pass. This waits up to 500
        // rounds of 10 ms, about 5 s plus idling, and stops as soon as the check ends.
        for (int i = 0; i < 500 && home.isFreeTrialRunning; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has the welcome headline counts as the offer; any other
        // dialog gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.welcome_headline) != null ? dialog : null;
    }

    /** Forgets the screens asked for so far, so the next one asked for is read. */
    public static void drainStarted() {
        // Each call pops one queued intent; the empty loop runs until the queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** A value as the Remote Config server would serve it. */
    @SuppressWarnings("unchecked")
    public static void setRemote(String key, String value) {
        try {
            // Writes into the instance's defaults map, so reads return it like a served value. A
            // later load of defaults may replace it.
            Field field = FirebaseRemoteConfig.class.getDeclaredField("defaults");
            field.setAccessible(true);
            ((Map<String, String>) field.get(FirebaseRemoteConfig.getInstance())).put(key, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The game row of a skill section on Home's workout list, laid out. */
    public static RecyclerView gamesRow(Activity home, int section) {
        RecyclerView sections = home.findViewById(R.id.recycler_gameslist);
        // The section's row must already be laid out on the list; otherwise there is no holder for
        // that position.
        RecyclerView row = sections.findViewHolderForAdapterPosition(section).itemView.findViewById(R.id.recycler_games);
        // Measured and laid out at a fixed 2000 × 400 px, so the row creates holders for its items
        // before they are looked up.
        row.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 2000, 400);
        return row;
    }

    /** Taps a game on the workout list (section row, position in the row), as a user does. */
    public static void tapGame(Activity home, int section, int position) {
        gamesRow(home, section).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The values a line chart plots (none before it has data). */
    public static List<Integer> chartValues(LineChart chart) {
        List<Integer> values = new ArrayList<>();
        if (chart.getData() == null) {
            return values;
        }
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Y values are cut to whole numbers; 3.9 plots as 3.
            values.add((int) set.getEntryForIndex(i).getY());
        }
        return values;
    }

    /** The next screen the app asked for, or null when it asked for none. */
    public static Intent nextStarted() {
        // Idles first, so work posted by the last action has already asked for its screen.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the next screen the app asked for. */
    public static Activity follow() {
        Intent next = nextStarted();
        if (next == null) {
            throw new AssertionError("no screen was started");
        }
        return start(next);
    }

    /** Taps a view, as a user does. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle();
    }

    /** The texts of the views a user sees on a screen. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a user sees in a view, such as a dialog's window. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed, and blank ones are left out.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws a screen into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1 × 1 px, since a bitmap cannot have zero size before layout.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
