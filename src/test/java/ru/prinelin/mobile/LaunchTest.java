package ru.prinelin.mobile;

import static org.junit.Assert.assertEquals;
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
    @Test public void launcherForwardsToTheShellAndFinishes() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(NativeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertTrue(launch.get().isFinishing());
    }
}
