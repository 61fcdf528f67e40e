package recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sellerex.audiocontrollerbt.MainActivity;
import com.sellerex.audiocontrollerbt.R;
import com.sellerex.audiocontrollerbt.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: runs it in its host, Robolectric, with the stand-in recorder paired, as the
 * launcher does, and prints what the screen shows. Run by `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LsP2Recorder.pair("LS-P2");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("screen: splash");
        Intent next = null;
        while (next == null) {
            step();
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("splash opened " + next.getComponent().getShortClassName() + (splash.isFinishing() ? " and finished" : ""));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowChoreographer.setPaused(true);
        // the system gives the window its focus
        main.windowFocusChanged(true);
        String shown = "";
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
            step();
            String screen = describe(main.get());
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
        }
        main.pause().stop().destroy();
    }

    private static void step() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String describe(Activity main) {
        String screen = "screen: ";
        for (int id : new int[] { R.id.layoutStandby, R.id.layoutRecording, R.id.layoutPause }) {
            if (main.findViewById(id).getVisibility() == View.VISIBLE) {
                screen += main.getResources().getResourceEntryName(id).substring(6).toLowerCase();
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog && dialog.isShowing()) {
            screen += "; dialog: " + shadowOf((ProgressDialog) dialog).getTitle() + " / " + shadowOf((ProgressDialog) dialog).getMessage();
        }
        if (main.findViewById(R.id.layoutBt).getVisibility() == View.VISIBLE) {
            screen += "; banner: " + ((TextView) main.findViewById(R.id.txtBt)).getText();
            screen += main.findViewById(R.id.btnConnect).getVisibility() == View.VISIBLE ? " [connect button]" : "";
        }
        return screen;
    }
}
