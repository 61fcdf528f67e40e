package com.sellerex.audiocontrollerbt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import recorder.LsP2Recorder;

/**
 * Opens the main screen as the system does and keeps Robolectric's clock in step with real time,
 * which BluetoothControl's threads run on.
 */
public abstract class MainScreen {

    protected LsP2Recorder recorder;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected void open() {
        // A device has been up far longer than the 15 s that the wave seeks back; Robolectric's
        // clock starts near 0, where that seek would give a negative start time.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowChoreographer.setPaused(true);
        activity = controller.get();
        controller.windowFocusChanged(true);
    }

    /** Pairs the recorder, opens the main screen and waits until its state query is answered. */
    protected void openConnected() throws IOException {
        recorder = LsP2Recorder.pair("LS-P2");
        open();
        waitFor(() -> recorder.received.contains("STATE"));
        steps(300);
    }

    protected void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); steps(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    protected void steps(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the connection banner shows the given string. */
    protected boolean banner(int string) {
        return shown(R.id.layoutBt) && activity.getString(string).equals(((TextView) view(R.id.txtBt)).getText().toString());
    }

    @After
    public void close() {
        if (null != activity && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
