/*
 * Shows an information screen whose preference list comes from an XML resource, with one entry's
 * summary set to the app's version name. The activity looks the version up into a static field,
 * and the nested fragment reads that field when it is created.
 */
package com.sellerex.audiocontrollerbt;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

/**
 * 情報画面表示アクティビティクラス
 *
 */
public class InformationActivity extends Activity {
    // ログタグ
    private static final String TAG = "Olympus Audio Controller BT";
    // バージョン表示キー
    private static final String KEY_VERSION = "edtVersion";

    // バージョン名
    private static String mVersion = "";

    /**
     * 情報画面表示フラグメントクラス
     *
     */
    public static class InformationFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 環境設定情報の追加
            addPreferencesFromResource(R.xml.information_preference);
            Preference etVersion = findPreference(KEY_VERSION);
            // If the resource has no preference with key edtVersion, findPreference returns null
            // and this call throws.
            etVersion.setSummary(mVersion);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The commit is asynchronous, so the fragment's onCreate runs after the lookup below has
        // stored mVersion.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new InformationFragment()).commit();

        // バージョン名の取得
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            mVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure mVersion keeps whatever value it already held, and the summary shows
            // that.
            Log.e(TAG, e.getMessage());
        }
    }
}
