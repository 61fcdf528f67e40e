/*
 * Checks how MainActivity finds, connects to and follows the recorder that LsP2Recorder.pair bonds
 * to Robolectric's adapter. Several tests set the adapter shadow on or off before open and feed
 * the result of the Bluetooth-enable request back to the activity. The progress dialog is read
 * through ShadowDialog, and the banner and connect button through MainScreen's helpers. The last
 * test checks that destroying the activity ends the CommandThread and TimeOutWatchThread it
 * started and closes the socket.
 */
package com.sellerex.audiocontrollerbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import recorder.LsP2Recorder;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends MainScreen {

    @Test
    public void connectsAndFollowsRecorderState() throws Exception {
        recorder = LsP2Recorder.pair("LS-P2");
        // The recorder is put into RECORDING before open, so the app's first state query must
        // bring up the recording layout.
        recorder.command("RECORD");
        open();
        // The progress dialog already shows right after setup, before any looper step.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.connect_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.connecting), shadowOf(dialog).getMessage());

        waitFor(() -> banner(R.string.connected));
        long connected = System.currentTimeMillis();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, view(R.id.btnConnect).getVisibility());
        waitFor(() -> shown(R.id.layoutRecording) && shown(R.id.imageStateRecording) && shown(R.id.imageIpodActive));
        waitFor(() -> !shown(R.id.layoutBt));
        long hidden = System.currentTimeMillis() - connected;
        // The banner hides by itself between 1.5 s and 3.5 s after it first reads connected. The
        // clock starts at the first step in which waitFor saw that text.
        assertTrue(hidden + " ms", hidden > 1500 && hidden < 3500);
    }

    @Test
    public void recorderFoundByAddressWhenNamedOtherwise() throws Exception {
        // The device name does not match, so the device must be found by LsP2Recorder.ADDRESS.
        recorder = LsP2Recorder.pair("Voice Recorder");
        open();
        waitFor(() -> banner(R.string.connected));
    }

    @Test
    public void recorderAlreadyPausedShowsPause() throws Exception {
        recorder = LsP2Recorder.pair("LS-P2");
        // Two RECORD commands move the recorder from STANDBY to RECORDING and then to PAUSE.
        recorder.command("RECORD");
        recorder.command("RECORD");
        open();
        waitFor(() -> shown(R.id.layoutPause) && shown(R.id.imageStatePause) && shown(R.id.imagePauseAnime));
        assertFalse(shown(R.id.layoutRecording));
    }

    @Test
    public void failureShowsConnectButtonWhichRetries() throws Exception {
        // Bluetooth is on but nothing is bonded, so the first attempt fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        waitFor(() -> banner(R.string.connect_message) && shown(R.id.btnConnect));

        recorder = LsP2Recorder.pair("LS-P2");
        // The recorder is bonded only now, so connecting depends on the button starting a new
        // attempt.
        view(R.id.btnConnect).performClick();
        waitFor(() -> banner(R.string.connected));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndYesConnects() throws Exception {
        // an adapter that is off lists no bonded devices
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // With Bluetooth off, open asks the system to enable it and shows the connect banner
        // meanwhile.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        waitFor(() -> banner(R.string.connect_message));

        recorder = LsP2Recorder.pair("LS-P2");
        // Answering yes after the recorder is paired must start a connection.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> banner(R.string.connected));
    }

    @Test
    public void yesBeforeFirstAttemptIsHandledLeavesNoDialog() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // the first attempt fails at once; its result waits in the main looper's queue
        Thread.sleep(500);
        recorder = LsP2Recorder.pair("LS-P2");
        // onActivityResult is called directly, while the failed first attempt's result still waits
        // in the looper. The first progress dialog must still end up closed.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        waitFor(() -> banner(R.string.connected));
        assertFalse(first.isShowing());
    }

    @Test
    public void bluetoothOffAndNoShowsConnectBanner() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The banner and the button are checked with no looper step, so a refusal is handled at
        // once.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(banner(R.string.connect_message));
        assertTrue(shown(R.id.btnConnect));
    }

    @Test
    public void leavingStopsThreadsAndClosesSocket() throws Exception {
        // Threads alive before open are excluded, so only threads started by the app match the two
        // names.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        openConnected();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LsP2Recorder.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        assertTrue(socket.isConnected());
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().matches("CommandThread|TimeOutWatchThread")) {
                threads.add(thread);
            }
        }
        assertEquals(2, threads.size());

        // The full lifecycle ends here, so MainScreen.close later finds the activity destroyed and
        // does nothing.
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
        for (Thread thread : threads) {
            // Each thread gets up to 1 s to end.
            thread.join(1000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }
}
