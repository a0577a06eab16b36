package com.briberex.kettlemind.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.briberex.kettlemind.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    @Test
    public void readsTheCurrentThemeAndStylesLookedUpByName() {
        Context app = RuntimeEnvironment.getApplication();
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        assertEquals(app.getColor(R.color.colorPrimary), ThemeUtils.getThemeColorPrimary(themed));
        assertEquals(app.getColor(R.color.colorAccent), ThemeUtils.getThemeColorAccent(themed));

        int flexibility = ThemeUtils.getThemeColorPrimary(app, "Theme_Flexibility_NoActionBar");
        assertEquals(app.getColor(R.color.skill_flexibility_primary), flexibility);
        assertEquals(app.getColor(R.color.skill_flexibility_secondary),
                ThemeUtils.getThemeColorLight(app, "Theme_Flexibility_NoActionBar"));
        assertNotEquals(flexibility, ThemeUtils.getThemeColorPrimary(app, "Theme_Memory_NoActionBar"));
    }
}
