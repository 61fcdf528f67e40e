/*
 * Checks that the package's launcher intent opens SplashActivity, and that the splash starts
 * MainActivity and finishes once the main looper reaches 500 ms. It also checks that pausing the
 * splash earlier starts nothing. Time moves only through idleFor, with no real sleeping.
 */
package com.sellerex.audiocontrollerbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private ActivityController<SplashActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sellerex.audiocontrollerbt");
        // This fails if the launcher entry ever points at another activity.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        // no frames move the clock while the splash opens
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    @Test
    public void launcherOpensSplashThenMainAfter500ms() {
        SplashActivity splash = launch().get();
        // 499 ms is one short of the delay, so nothing may be started yet. peekNextStartedActivity
        // leaves the queue untouched for the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // The one remaining millisecond brings the looper to 500 ms, which must start
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingWithin500msOpensNothing() {
        ActivityController<SplashActivity> splash = launch();
        // Pausing before 500 ms must cancel the launch, and idling a full second afterwards
        // confirms nothing was started.
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
