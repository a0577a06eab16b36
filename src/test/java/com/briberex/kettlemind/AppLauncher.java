package com.briberex.kettlemind;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts the app in Robolectric from the manifest's launcher intent and follows the screens that
 * open by themselves. Each screen's activity and visible texts are printed and drawn to
 * target/screens/. -Dtaps=id1,id2 taps those views (by resource name) in turn, as a user would,
 * following the screen each tap opens (or drawing the same screen again); an id that the screen
 * lacks is tapped in the dialog on top, whose texts are printed too. Run it with:
 * mvn -B -ntp test -Dtest=AppLauncher -Dtaps=intro_skip,button_guest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private int shown;

    @Test
    public void run() throws Exception {
        Activity screen = show(AppDriver.launch());
        screen = followAll(screen);
        String taps = System.getProperty("taps", "");
        // An empty taps property splits to a single "", which the check below skips.
        for (String name : taps.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            // An unknown name gives id 0, which no view has. That falls through to the dialog, or
            // makes tap() fail naming the id.
            int id = screen.getResources().getIdentifier(name.trim(), "id", screen.getPackageName());
            System.out.println("tap " + name.trim());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A view on the screen wins over one with the same id in the dialog on top.
            if (screen.findViewById(id) == null && dialog != null && dialog.isShowing()) {
                dialog.findViewById(id).performClick();   // a button of the dialog on top
                AppDriver.idle();
            } else {
                AppDriver.tap(screen, id);
            }
            Activity next = followAll(screen);
            // When the tap opened no screen, the same screen is drawn again as a new numbered
            // file.
            screen = next == screen ? show(screen) : next;
        }
    }

    private Activity followAll(Activity screen) throws Exception {
        Intent next;
        // nextStarted idles each round, so screens that open further screens by themselves are
        // followed to the last.
        while ((next = AppDriver.nextStarted()) != null) {
            screen = show(AppDriver.start(next));
        }
        return screen;
    }

    private Activity show(Activity activity) throws Exception {
        // The counter numbers the files in the order screens were shown.
        shown++;
        File png = new File("target/screens", shown + "-" + activity.getClass().getSimpleName() + ".png");
        AppDriver.screenshot(activity, png);
        System.out.println("== screen " + shown + ": " + activity.getClass().getName() + " -> " + png);
        for (String text : AppDriver.visibleTexts(activity)) {
            System.out.println("   " + text);
        }
        // Home's launch offer arrives later, so this waits for it before looking for a dialog on
        // top.
        if (activity instanceof HomeActivity) {
            AppDriver.launchOffer((HomeActivity) activity);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog on top:");
            for (String text : AppDriver.visibleTexts(dialog.getWindow().getDecorView())) {
                System.out.println("     " + text);
            }
        }
        return activity;
    }
}
