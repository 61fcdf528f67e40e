/*
 * Checks that the settings button opens InformationActivity, and that its preference fragment
 * shows the package's version name as the summary of the edtVersion preference.
 */
package com.sellerex.audiocontrollerbt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest extends MainScreen {

    @Test
    public void infoButtonOpensVersion() throws Exception {
        open();
        view(R.id.btnSetting).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());

        // The activity is built from the captured intent, as the system would start it.
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class, next).setup().get();
        // The preference fragment is looked up in the activity's content container.
        PreferenceFragment fragment = (PreferenceFragment) information.getFragmentManager().findFragmentById(android.R.id.content);
        String versionName = information.getPackageManager().getPackageInfo(information.getPackageName(), 0).versionName;
        // The version name is pinned to "1.0", so the summary check compares against a known
        // value.
        assertEquals("1.0", versionName);
        assertEquals(versionName, fragment.findPreference("edtVersion").getSummary());
    }
}
