/*
 * Drives the main screen's command buttons against a recorder paired by LsP2Recorder, and checks
 * both the command lines the recorder received and what the screen shows. Each test starts from
 * openConnected, whose state query puts "STATE" first in recorder.received. The press helpers then
 * wait for the screen change that the press should cause. Index flags are read as FlagView
 * children of layoutWave, and scrolling is judged by translationX changing while steps advances
 * real time and the main looper together.
 */
package com.sellerex.audiocontrollerbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest extends MainScreen {

    /**
     * Only FlagView children count, in child order, and any other child of layoutWave is skipped.
     * So flags().size() is the number of index marks and get(0) is the earliest one added.
     */
    private List<FlagView> flags() {
        List<FlagView> flags = new ArrayList<FlagView>();
        ViewGroup wave = (ViewGroup) view(R.id.layoutWave);
        for (int i = 0; i < wave.getChildCount(); i++) {
            if (wave.getChildAt(i) instanceof FlagView) {
                flags.add((FlagView) wave.getChildAt(i));
            }
        }
        return flags;
    }

    private String number(FlagView flag) {
        return ((TextView) flag.findViewById(R.id.textIndex)).getText().toString();
    }

    /** Whether the view scrolls over the next 200 ms. */
    private boolean scrolls(View view) {
        // The comparison is exact, so any change in translationX over the 200 ms counts as
        // scrolling, and a view that is not scrolling must hold exactly the same value.
        float x = view.getTranslationX();
        steps(200);
        return x != view.getTranslationX();
    }

    /** The two wave images scroll one width apart. */
    private void assertSideBySide() {
        View wave = view(R.id.imageWave);
        // imageWave2 must sit exactly one width of imageWave to its right, with 2 px of slack. For
        // example, width 1000 and imageWave2 at -300 expect imageWave at -1300.
        assertEquals(view(R.id.imageWave2).getTranslationX() - wave.getWidth(), wave.getTranslationX(), 2f);
    }

    private void press(int id) {
        view(id).performClick();
    }

    /**
     * If the recording layout never appears, waitFor fails the test after 15 s.
     */
    private void record() {
        press(R.id.btnStartStandby);
        waitFor(() -> shown(R.id.layoutRecording));
    }

    /**
     * btnStartRecording is the button on the recording layout, so record must come first.
     */
    private void pause() {
        press(R.id.btnStartRecording);
        waitFor(() -> shown(R.id.layoutPause));
    }

    /**
     * The wait is for the total flag count, so the caller passes the count expected after this
     * press, not 1.
     */
    private void index(int count) {
        press(R.id.btnIndex);
        waitFor(() -> flags().size() == count);
    }

    @Test
    public void recPausesAndResumes() throws Exception {
        openConnected();
        record();
        // Index 1 is used because index 0 is the STATE query sent by openConnected.
        assertEquals("RECORD", recorder.received.get(1));
        assertTrue(shown(R.id.imageIpodActive) && shown(R.id.imageStateRecording) && shown(R.id.layoutWave));
        assertFalse(shown(R.id.layoutStandby) || shown(R.id.imageStateStandby));
        View wave = view(R.id.imageWave);
        assertTrue(scrolls(wave));
        assertSideBySide();

        pause();
        assertTrue(shown(R.id.imageStatePause) && shown(R.id.imagePauseAnime));
        assertFalse(scrolls(wave));
        steps(500);
        // After 500 ms of pause, the pause state image is no longer fully opaque, which shows that
        // its alpha is animated while paused.
        assertTrue(view(R.id.imageStatePause).getAlpha() < 1f);
        float paused = wave.getTranslationX();

        press(R.id.btnStartPause);
        waitFor(() -> shown(R.id.layoutRecording));
        // The recorder toggles between RECORDING and PAUSE on each RECORD, so start, pause and
        // resume each send RECORD after the first STATE.
        assertEquals(Arrays.asList("STATE", "RECORD", "RECORD", "RECORD"), recorder.received);
        assertTrue(scrolls(wave));
        // it goes on from where it paused
        assertEquals(paused, wave.getTranslationX(), 10f);
        assertSideBySide();
    }

    @Test
    public void pauseOverlayHidesWhilePressed() throws Exception {
        openConnected();
        record();
        pause();
        View button = view(R.id.btnStartPause);
        // The down event at (10, 10) hides the pause overlay for as long as the press lasts, and
        // the up event brings it back.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(shown(R.id.imagePauseAnime));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(shown(R.id.imagePauseAnime));
    }

    @Test
    public void stopReturnsToStandby() throws Exception {
        openConnected();
        record();
        press(R.id.btnStop);
        waitFor(() -> shown(R.id.layoutStandby) && shown(R.id.imageStateStandby) && shown(R.id.imageIpodInactive));
        record();
        pause();
        press(R.id.btnStop);
        waitFor(() -> shown(R.id.layoutStandby));
        // Stopping from pause must leave the pause image fully opaque again, with zero tolerance.
        assertEquals(1f, view(R.id.imageStatePause).getAlpha(), 0f);
        // The second run sends RECORD twice, to start and to pause, and then one STOP from pause.
        assertEquals(Arrays.asList("STATE", "RECORD", "STOP", "RECORD", "RECORD", "STOP"), recorder.received);
    }

    @Test
    public void standbyIgnoresStopAndIndex() throws Exception {
        openConnected();
        // In standby, neither button sends anything. The 300 ms gives any line time to arrive, yet
        // only openConnected's STATE is listed.
        press(R.id.btnStop);
        press(R.id.btnIndex);
        steps(300);
        assertEquals(Arrays.asList("STATE"), recorder.received);
    }

    @Test
    public void oneCommandAtATime() throws Exception {
        openConnected();
        // The second press comes while the first RECORD still waits for its reply and must send
        // nothing. A second RECORD would toggle the recorder into PAUSE.
        press(R.id.btnStartStandby);
        press(R.id.btnStartStandby);
        waitFor(() -> shown(R.id.layoutRecording));
        steps(300);
        assertEquals(Arrays.asList("STATE", "RECORD"), recorder.received);
        assertTrue(shown(R.id.layoutRecording));
    }

    @Test
    public void ngReplyLeavesScreen() throws Exception {
        openConnected();
        record();
        // the recorder is stopped by its own button, the app still shows recording
        recorder.command("STOP");
        // The recorder is already in standby, so LsP2Recorder answers this STOP with NG, and later
        // its INDEX with NG too.
        press(R.id.btnStop);
        // The wait is on the count of received lines because an NG reply should leave the screen
        // unchanged.
        waitFor(() -> recorder.received.size() == 3);
        steps(300);
        press(R.id.btnIndex);
        waitFor(() -> recorder.received.size() == 4);
        steps(300);
        assertEquals(Arrays.asList("STATE", "RECORD", "STOP", "INDEX"), recorder.received);
        assertTrue(shown(R.id.layoutRecording));
        assertEquals(0, flags().size());
    }

    @Test
    public void indexFlagsScrollWithTheWave() throws Exception {
        openConnected();
        record();
        // LsP2Recorder replies to INDEX with a two-digit counter such as "01", while the flag's
        // label must read "1".
        index(1);
        FlagView first = flags().get(0);
        assertEquals("1", number(first));
        assertTrue(scrolls(first));

        pause();
        // Indexing while paused still adds a flag, and neither flag moves until recording resumes.
        index(2);
        FlagView second = flags().get(1);
        assertEquals("2", number(second));
        assertFalse(scrolls(first) || scrolls(second));

        float paused = first.getTranslationX();
        press(R.id.btnStartPause);
        waitFor(() -> shown(R.id.layoutRecording));
        assertTrue(scrolls(first) && scrolls(second));
        // After the resume, the first flag continues from where it paused, within 10 px.
        assertEquals(paused, first.getTranslationX(), 10f);

        pause();
        press(R.id.btnStop);
        waitFor(() -> shown(R.id.layoutStandby));
        record();
        // A new recording starts with no flags, and numbering starts again at 1.
        assertEquals(0, flags().size());
        index(1);
        assertEquals("1", number(flags().get(0)));
    }

    @Test
    public void nextRecordingClearsFlagsLeftRunning() throws Exception {
        openConnected();
        record();
        index(1);
        press(R.id.btnStop);
        waitFor(() -> shown(R.id.layoutStandby));
        // The flag stays on screen after stop and is removed only when the next recording starts.
        assertEquals(1, flags().size());
        record();
        assertEquals(0, flags().size());
    }

    @Test
    public void statePollFollowsRecorderButtons() throws Exception {
        openConnected();
        // This command goes straight to the recorder, as its own button would, with no link
        // traffic. The second "STATE" therefore comes from the app's poll, which is how the screen
        // follows.
        recorder.command("RECORD");
        waitFor(() -> shown(R.id.layoutRecording));
        assertEquals(Arrays.asList("STATE", "STATE"), recorder.received);
        recorder.command("STOP");
        waitFor(() -> shown(R.id.layoutStandby));
        // Exactly one more poll is received before the standby layout shows.
        assertEquals(3, recorder.received.size());
    }

    @Test
    public void noReplyWithin5sDropsTheLink() throws Exception {
        openConnected();
        // A silent recorder still logs each command but writes no reply.
        recorder.setSilent(true);
        long sent = System.currentTimeMillis();
        press(R.id.btnStartStandby);
        waitFor(() -> banner(R.string.connect_message) && shown(R.id.btnConnect));
        long dropped = System.currentTimeMillis() - sent;
        // The link is dropped no sooner than 5 s after the press. The 7 s upper bound allows for
        // thread timing and the 20 ms steps.
        assertTrue(dropped + " ms", dropped >= 5000 && dropped < 7000);
        // RECORD was never answered, so the screen stays on standby.
        assertTrue(shown(R.id.layoutStandby));
    }
}
