/*
 * Checks the first-run path. A launcher start of MainActivity with no welcomeShown flag finishes
 * at once and opens WelcomeActivity, and its yes button sets the flag and opens SettingsActivity.
 * A second launch of MainActivity then stays open and starts nothing.
 */
package com.com.survey.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunGoesThroughWelcomeToSettingsOnce() {
        // Only create() runs here, because the redirect happens during onCreate.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        assertTrue(first.get().isFinishing());
        Intent welcome = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        screen.findViewById(R.id.yes).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Host.prefs().getBoolean("welcomeShown", false));

        // Preferences persist within the test, so this launch sees the welcomeShown flag that the
        // welcome screen wrote.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(next.isFinishing());
        assertNull(shadowOf(next).getNextStartedActivity());
    }
}
