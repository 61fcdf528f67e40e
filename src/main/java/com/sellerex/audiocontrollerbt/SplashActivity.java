/*
 * Shows a title-less splash layout and, half a second after each resume, opens MainActivity and
 * finishes itself; pausing cancels the pending switch.
 */
package com.sellerex.audiocontrollerbt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {

	/** クラス、フィールド**/
	private SplashActivity mSplashActivity	= null;					// このクラスのインスタンス
	private Handler mHandler				= new Handler();		// ハンドラ
	private Runnable mTimertask = new Runnable(){					// タイマータスク
		public void run(){
			// Skips the switch if the activity is already finishing, such as after the back key.
			if(!mSplashActivity.isFinishing()){
				Intent intent = new Intent(getApplication(), MainActivity.class);
				startActivity(intent);
	            mSplashActivity.finish();
			}
		}
	};
	
	/**
	 * 画面生成処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバー非表示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		//レイアウトファイルを設定
		setContentView(R.layout.activity_splash);
		
		// このクラスのインスタンスを取得
		mSplashActivity = this;

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The delay is 500 ms and restarts on every resume.
		mHandler.postDelayed(mTimertask, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Without this, MainActivity could open while the splash is in the background.
		mHandler.removeCallbacks(mTimertask);
	}
	
}
