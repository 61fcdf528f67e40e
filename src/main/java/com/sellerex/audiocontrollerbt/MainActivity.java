/*
 * Drives the main screen of a Bluetooth recorder remote with three states: standby, recording and
 * pause. Buttons send pass-through commands through BluetoothControl, and its results arrive on
 * mResultHandler, which moves the state. Each transition saves the state being left in mOldState;
 * then changeAnimation and changeDisplayMode update the animators and views, and most animation
 * helpers use mOldState to decide whether to act. Setup waits for the first window focus, when
 * view sizes are known, then builds the animators and creates and starts BluetoothControl. Clicks
 * are ignored while mIsthroughCommand marks a command as pending, and index results add scrolling
 * FlagView markers kept in three parallel lists.
 */
package com.sellerex.audiocontrollerbt;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Bluetoothオーディオコントローラメインアクティビティクラス
 * 
 */
public class MainActivity extends Activity {
    // ログ用タグ
    private static final String TAG = "Olympus Audio Controller BT";
    // Bluetooth有効化要求コード
    private static final int REQUEST_ENABLEBLUETOOTH = 1;
    // ステート：スタンバイ
    private static final int STATE_STANDBY = 0;
    // ステート：録音中
    private static final int STATE_RECORDING = 1;
    // ステート：一時停止
    private static final int STATE_PAUSE = 2;

    // 状態：停止コマンド
    public static final int RESULT_STOP = 0;
    // 状態：開始コマンド
    public static final int RESULT_START = 1;
    // 状態：インデックスコマンド
    public static final int RESULT_INDEX = 2;
    // 状態：状態表示コマンド
    public static final int RESULT_STATE = 3;

    // 表示モード：未接続
    private static final int MODE_CONNECT = 1;
    // 表示モード：接続中
    private static final int MODE_RESULT = 2;
    // 表示モード：非表示
    private static final int MODE_GONE = 3;

    // 録音時ウェーブ一画面表示アニメーション時間
    private static final int WAVE_ANIMATION_DURATION_ONEDISPLAY = 15 * 1000;
    // 録音時ウェーブ二画面表示アニメーション時間
    private static final int WAVE_ANIMATION_DURATION_TWODISPLAY = 30 * 1000;
    // 録音時ウェーブの表示アニメーション時間
    private static final int WAVE_FADE_ANIMATION_DURATION = 500;
    // 録音時ウェーブ一時停止の明滅アニメーション時間
    private static final int PAUSE_ANIMATION_DURATION = 1120;
    // 録音時ウェーブ一時停止明滅アニメーション開始時とき透過率
    private static final float PAUSE_ANIMATION_FROM_ALPHA = 1.0f;
    // 録音時ウェーブ一時停止明滅アニメーション停止時とき透過率
    private static final float PAUSE_ANIMATION_TO_ALPHA = 0.3f;

    /**
     * The iPod images, the three state images and the three start groups are toggled as sets by
     * changeDisplayMode, so each set shows exactly one view per state.
     */
    private ImageView mIpodInactiveImage = null;
    private ImageView mIpodActiveImage = null;
    private ImageView mStateStandbyImage = null;
    private ImageView mStateRecordingImage = null;
    private ImageView mStatePauseImage = null;
    /**
     * Two copies of the wave image move on the same path one screen width apart, so the second
     * follows the first across the screen; see initWaveAnimation.
     */
    private ImageView mWaveImage = null;
    private ImageView mWaveImage2 = null;
    /**
     * Blinking pause overlay on the start button; the touch listener in initDisp also hides it
     * while that button is held.
     */
    private ImageView mPauseImage = null;
    private ViewGroup mStartStandbyGroup = null;
    private ViewGroup mStartRecordingGroup = null;
    private ViewGroup mStartPauseGroup = null;
    /**
     * Holds the wave images and the index FlagViews; its alpha is faded in when recording starts
     * from standby and faded out when standby is entered.
     */
    private ViewGroup mLayoutWave = null;
    /**
     * Connection banner, which showConnect switches between the reconnect button, the connected
     * text and hidden.
     */
    private LinearLayout mBluetoothConnectView = null;
    private ImageButton mBtnConnect = null;
    private TextView mTxtConnect = null;

    // 録音時ウェーブの幅
    private int mWaveImageWidth = 0;
    // インデックスの指標の高さ
    private int mFlagHeight = 0;
    // インデックスの指標の幅
    private int mFlagWidth = 0;
    // リソース
    private Resources mResources = null;
    // プログレスダイアログ
    private ProgressDialog mProgressDialog = null;
    // 録音時ウェーブ一画面目アニメーション再生位置
    private long mAnimationTime = 0;
    // 録音時ウェーブ二画面目アニメーション再生位置
    private long mAnimationTime2 = 0;
    // 録音時ウェーブアニメーションオブジェクト
    private ObjectAnimator mWaveAnimator = null;
    // 録音時ウェーブアニメーションオブジェクト2
    private ObjectAnimator mWaveAnimator2 = null;
    // 録音時ステータス（一時停止）明滅アニメーション
    private ObjectAnimator mStateAnimator = null;
    // 録音時ボタン（一時停止）明滅アニメーション
    private ObjectAnimator mPauseAnimator = null;
    // 録音時ウェーブ表示アニメーション
    private ObjectAnimator mStartWaveDispAnimator = null;
    // 録音時ウェーブ非表示アニメーション
    private ObjectAnimator mStopWaveDispAnimator = null;
    // BluetoothControlクラス
    private BluetoothControl mBluetoothControl = null;
    // ウェーブイメージを覆う指標オブジェクト
    private ArrayList<FlagView> mFlagList = new ArrayList<FlagView>();
    // 指標アニメーションリスト
    private ArrayList<ObjectAnimator> mFlagAnimatorList = new ArrayList<ObjectAnimator>();
    // 指標毎のアニメーション時間
    private ArrayList<Long> mFlagAnimationTime = new ArrayList<Long>();
    // 状態
    private int mState = STATE_STANDBY;
    // 状態（旧）
    private int mOldState = STATE_STANDBY;
    // 初期表示処理が完了しているかどうか
    private boolean mIsInitEnd = false;
    // インデックス指標がキャンセルされたかどうか
    private boolean mIsFlagCancel = false;
    // スルーコマンドの処理中か
    private boolean mIsthroughCommand = false;

    /*
     * 各処理スレッドからの結果受取用ハンドラ
     */
    private final Handler mResultHandler = new Handler()
    {
        // A Handler built with no arguments uses the looper of the thread that creates it, here
        // the UI thread, so these results can update views directly.
        @Override
        public void handleMessage(Message msg)
        {
            // メッセージの種類で処理分岐
            switch (msg.what)
            {
                // msg.arg1 carries the connection phase and msg.arg2 its outcome; see
                // connectComplete.
                case BluetoothControl.EVENT_CONNECT:        // 接続結果処理
                    connectComplete(msg);
                    break;

                // msg.arg1 carries one of the RESULT_ codes and msg.obj the reply text; see
                // commandComplete.
                case BluetoothControl.EVENT_COMMAND:        // コマンド結果処理
                    commandComplete(msg);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Views can only be found after setContentView, and initDisp below needs
        // mBluetoothConnectView and mBtnConnect to be set.
        setContentView(R.layout.activity_main);
        mIpodInactiveImage = (ImageView)findViewById(R.id.imageIpodInactive);
        mIpodActiveImage = (ImageView)findViewById(R.id.imageIpodActive);
        mStateStandbyImage = (ImageView)findViewById(R.id.imageStateStandby);
        mStateRecordingImage = (ImageView)findViewById(R.id.imageStateRecording);
        mStatePauseImage = (ImageView)findViewById(R.id.imageStatePause);
        mWaveImage = (ImageView)findViewById(R.id.imageWave);
        mWaveImage2 = (ImageView)findViewById(R.id.imageWave2);
        mPauseImage = (ImageView)findViewById(R.id.imagePauseAnime);
        mStartStandbyGroup = (ViewGroup)findViewById(R.id.layoutStandby);
        mStartRecordingGroup = (ViewGroup)findViewById(R.id.layoutRecording);
        mStartPauseGroup = (ViewGroup)findViewById(R.id.layoutPause);
        mLayoutWave = (ViewGroup)findViewById(R.id.layoutWave);
        mBluetoothConnectView = (LinearLayout)findViewById(R.id.layoutBt);
        mBtnConnect = (ImageButton)findViewById(R.id.btnConnect);
        mTxtConnect = (TextView)findViewById(R.id.txtBt);
        
        mResources = getResources();
        
        // Only listeners are wired here; sizes are not measured yet, so the animators and
        // BluetoothControl are created in onWindowFocusChanged.
        initDisp();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // BluetoothControlクラスの解放
        if (null != mBluetoothControl)
        {
            // The control started in initialize is stopped before the reference is dropped.
            mBluetoothControl.stop();
            mBluetoothControl = null;
        }

        // A connecting dialog still showing is closed with the screen.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * 初期処理
     * 
     */
    private void initialize()
    {
        // BluetoothControlのインスタンス作成
        mBluetoothControl = new BluetoothControl(mResultHandler);
        // connect runs only after mBluetoothControl is assigned, because it queries it; it may
        // show the progress dialog and start the connect thread before start() below.
        connect();
        // スレッド開始
        mBluetoothControl.start();
    }

    /**
     * 初期化画面設定
     * 
     */
    private void initDisp()
    {
        // ボタンのクリックイベント
        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtnSetting();
                }
            });

        findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtnStop();
                }
            });

        // The three start buttons, one in each state group, share clickBtnStart, which picks the
        // command from mState.
        findViewById(R.id.btnStartStandby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtnStart();
                }
            });

        findViewById(R.id.btnStartRecording).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtnStart();
                }
            });

        findViewById(R.id.btnStartPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtnStart();
                }
            });

        // Hides the blinking overlay while this button is held and restores it on release;
        // returning false lets the click listener still run.
        findViewById(R.id.btnStartPause).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    mPauseImage.setVisibility(View.INVISIBLE);
                }
                else if (MotionEvent.ACTION_UP == event.getAction())
                {
                    mPauseImage.setVisibility(View.VISIBLE);
                }
                else if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    // isPressed turns false once the finger slides off the button, so the overlay
                    // comes back without waiting for ACTION_UP.
                    if (!v.isPressed())
                    {
                        mPauseImage.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });

        findViewById(R.id.btnIndex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtnIndex();
                }
            });

        mBtnConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retries from the banner's button; if there is still no connection, the progress
                // dialog and connect thread start again.
                connect();
            }
        });

        // 接続表示領域のタッチを下の画面に通さない
        mBluetoothConnectView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch on the banner keeps the buttons under it from reacting.
                return true;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus can change many times, so the flag limits setup to the first call, when the layout
        // has been measured and getWidth and getHeight give real sizes.
        if (!mIsInitEnd)
        {
            mWaveImageWidth = mWaveImage.getWidth();
            // Markers are 1.6 times the wave height and a third as wide; for example, a 100 px
            // wave gives 160 px high and 160/3 = 53 px wide markers.
            mFlagHeight = (int)(mWaveImage.getHeight() * 1.6);
            mFlagWidth = mFlagHeight / 3;
            // The animators are built before initialize because a connection result leads, through
            // a state reply, to changeAnimation, which uses them.
            initWaveAnimation();
            initStateAnimation();
            initPauseAnimation();
            initStartWaveDispAnimation();
            initStopWaveDispAnimation();

            // 初期化処理
            initialize();
            mIsInitEnd = true;
        }
    }

    /**
     * 接続処理
     * 
     */
    private void connect()
    {
        // Bluetoothの利用が出来るかどうか確認
        if (!mBluetoothControl.isBluetoothEnable())
        {
            // 無効の場合、有効化要求画面を起動
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), REQUEST_ENABLEBLUETOOTH);
        }
        
        // 接続中でない場合は、プログレスダイアログ表示
        if (!mBluetoothControl.isConnect())
        {
            // With no connection, showProgress shows a spinner that cannot be cancelled and starts
            // BluetoothControl's connect thread; this runs even when the enable request above has
            // just been launched.
            showProgress();
        }
    }

    /**
     * 録音ウェーブアニメーションの初期化処理
     * 
     */
    private void initWaveAnimation()
    {
        // 録音ウェーブの一枚目アニメーション設定
        mWaveImage2.setX(mWaveImageWidth);
        // Each image moves from +width to -width over 30 s with a linear interpolator, so it
        // covers one screen width every 15 s.
        mWaveAnimator = ObjectAnimator.ofFloat(mWaveImage, "translationX", 0f + mWaveImageWidth, 0f - mWaveImageWidth);
        mWaveAnimator.setDuration(WAVE_ANIMATION_DURATION_TWODISPLAY);
        mWaveAnimator.setInterpolator(new LinearInterpolator());
        mWaveAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // The first image starts 15 s into its sweep, at +W + (-2W)(15/30) = 0, fully on screen,
        // while the second starts at 0 s at +W, just to its right; with equal periods they stay
        // one width apart on every repeat.
        mAnimationTime = WAVE_ANIMATION_DURATION_ONEDISPLAY;

        // 録音ウェーブの二枚目アニメーション設定
        mWaveImage2.setX(mWaveImageWidth);
        // The path and duration match the first image, so only mAnimationTime2 sets how far apart
        // they are.
        mWaveAnimator2 = ObjectAnimator.ofFloat(mWaveImage2, "translationX", 0f + mWaveImageWidth, 0f - mWaveImageWidth);
        mWaveAnimator2.setDuration(WAVE_ANIMATION_DURATION_TWODISPLAY);
        mWaveAnimator2.setInterpolator(new LinearInterpolator());
        mWaveAnimator2.setRepeatCount(ObjectAnimator.INFINITE);
    }

    /**
     * 状態明滅アニメーションの初期化処理
     * 
     */
    private void initStateAnimation()
    {
        // 状態表示明滅アニメーション設定
        mStateAnimator = ObjectAnimator.ofFloat(mStatePauseImage, "alpha", PAUSE_ANIMATION_FROM_ALPHA, PAUSE_ANIMATION_TO_ALPHA);
        // Alpha goes from 1.0 to 0.3 in 1120 ms and back because of REVERSE, so one full blink
        // takes 2240 ms; it repeats until stopStateAnimation cancels it.
        mStateAnimator.setDuration(PAUSE_ANIMATION_DURATION);
        mStateAnimator.setInterpolator(new LinearInterpolator());
        mStateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // アニメーションを往復で繰り返す
        mStateAnimator.setRepeatMode(ObjectAnimator.REVERSE);
    }

    /**
     * ポーズ明滅アニメーションの初期化処理
     * 
     */
    private void initPauseAnimation()
    {
        // 一時停止ボタン明滅アニメーション設定
        mPauseAnimator = ObjectAnimator.ofFloat(mPauseImage, "alpha", PAUSE_ANIMATION_FROM_ALPHA, PAUSE_ANIMATION_TO_ALPHA);
        // The same blink as the state image, applied to the pause overlay on the start button.
        mPauseAnimator.setDuration(PAUSE_ANIMATION_DURATION);
        mPauseAnimator.setInterpolator(new LinearInterpolator());
        mPauseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // アニメーションを往復で繰り返す
        mPauseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
    }

    /**
     * 録画中の表示画面表示アニメーションの初期化処理
     * 
     */
    private void initStartWaveDispAnimation()
    {
        // ウェーブ表示用のアニメーション設定
        mStartWaveDispAnimator = ObjectAnimator.ofFloat(mLayoutWave, "alpha", 0f, 1f);
        // Half-second fade-in of the wave layer, started by startWaveDispAnimation only when
        // recording starts from standby.
        mStartWaveDispAnimator.setDuration(WAVE_FADE_ANIMATION_DURATION);
        mStartWaveDispAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * 録画中の表示画面非表示アニメーションの初期化処理
     * 
     */
    private void initStopWaveDispAnimation()
    {
        // ウェーブ非表示用のアニメーション設定
        mStopWaveDispAnimator = ObjectAnimator.ofFloat(mLayoutWave, "alpha", 1f, 0f);
        // Half-second fade-out, started by stopWaveDispAnimation when standby is entered from
        // recording or pause.
        mStopWaveDispAnimator.setDuration(WAVE_FADE_ANIMATION_DURATION);
        mStopWaveDispAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // メニューは表示しない
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // action_settings is consumed with no action, and onCreateOptionsMenu returns false, so no
        // menu is shown.
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 「Setting」ボタン押下処理
     * 
     */
    private void clickBtnSetting()
    {
        // 情報画面に遷移
        Intent nextIntent = new Intent(this, InformationActivity.class);
        startActivity(nextIntent);
    }

    /**
     * 「Stop」ボタン押下処理
     * 
     */
    private void clickBtnStop()
    {
        // 待機中は処理無し
        if (STATE_STANDBY == mState)
        {
            // In standby there is nothing to stop, so neither a connect attempt nor a command is
            // made.
            return;
        }
        
        // 未接続の場合は接続
        connect();
        
        // 既にコマンド送信済みの場合は無視
        if (mIsthroughCommand)
        {
            // A command is still waiting for its result; commandComplete or connectComplete clears
            // the flag.
            return;
        }

        // コマンド処理中
        mIsthroughCommand = true;
        // 停止コマンドを送信
        mBluetoothControl.throughCommand(BluetoothControl.THROUGH_STOP);
    }

    /**
     * 「Start」ボタン押下処理
     * 
     */
    private void clickBtnStart()
    {
        // 未接続の場合は接続
        connect();

        // 既にコマンド送信済みの場合は無視
        if (mIsthroughCommand)
        {
            return;
        }

        // コマンド処理中
        mIsthroughCommand = true;
        // 録画中か待機中かで処理を分岐
        if (STATE_RECORDING == mState)
        {
            // 録画中の場合はポーズコマンドを送信
            mBluetoothControl.throughCommand(BluetoothControl.THROUGH_PAUSE);
        }
        else
        {
            // 待機中か一時停止中の場合はレックコマンドを送信
            mBluetoothControl.throughCommand(BluetoothControl.THROUGH_START);
        }
    }

    /**
     * 「Index」ボタン押下処理
     * 
     */
    private void clickBtnIndex()
    {
        // 未接続の場合は接続
        connect();

        // 録音中及び一時停止中以外は押下不可
        if ((STATE_RECORDING != mState) && (STATE_PAUSE != mState))
        {
            // Unlike Stop, the state check comes after connect, so a press in standby still tries
            // to reconnect.
            return;
        }
        
        // 既にコマンド送信済みの場合は無視
        if (mIsthroughCommand)
        {
            return;
        }
        
        // コマンド処理中
        mIsthroughCommand = true;
        // インデックスコマンドを送信
        mBluetoothControl.throughCommand(BluetoothControl.THROUGH_INDEX);
    }
    
    /**
     * 停止時の状態遷移処理
     * 
     */
    private void changeStop()
    {
        // 状態遷移
        mOldState = mState;
        // mOldState keeps the state being left; the animation helpers compare it, so each acts
        // only on the transition it belongs to.
        mState = STATE_STANDBY;

        // Animations are switched before visibility, and both read the mState and mOldState just
        // set.
        changeAnimation();
        changeDisplayMode();
    }
    
    /**
     * 録音開始／一時停止時の状態遷移処理
     * 
     */
    private void changeStart()
    {
        // 状態遷移
        if (STATE_RECORDING == mState)
        {
            // 一時停止遷移
            mOldState = mState;
            // The same START result toggles recording to pause and standby or pause to recording,
            // matching the command clickBtnStart chose from mState.
            mState = STATE_PAUSE;
        }
        else
        {
            // 録画開始遷移
            mOldState = mState;
            mState = STATE_RECORDING;
        }

        changeAnimation();
        changeDisplayMode();
    }

    /**
     * インデックス押下時の状態遷移処理
     * 
     * @param str インデックス名
     */
    private void changeIndex(String str)
    {
        // インデックスフラグを生成
        FlagView flag = new FlagView(this);
        // インデックス番号を設定
        flag.setIndex(Integer.parseInt(str.substring(0, 2)), mFlagWidth / 2);
        // 画面に配置
        mLayoutWave.addView(flag, mFlagWidth, mFlagHeight);
        // インデックスフラグ管理に追加
        mFlagList.add(flag);

        // 指標のアニメーション設定
        ObjectAnimator flagAnimator = ObjectAnimator.ofFloat(flag, "translationX", 0f + mWaveImageWidth, 0f - mWaveImageWidth);
        // The marker uses the wave's path and 30 s duration but does not repeat, so it enters at
        // the right edge and its end fires mFladAnimationListener, which removes it.
        flagAnimator.setDuration(WAVE_ANIMATION_DURATION_TWODISPLAY);
        flagAnimator.setInterpolator(new LinearInterpolator());
        // リスナー登録
        flagAnimator.addListener(mFladAnimationListener);
        // アニメーション開始
        flagAnimator.start();
        // 一時停止中の場合はアニメーションを停止
        if (STATE_PAUSE == mState)
        {
            // Cancelling ends the animator, but the listener sees STATE_PAUSE and returns, so the
            // marker stays listed with time 0 and startFlagAnimation later runs it from the
            // beginning.
            flagAnimator.cancel();
        }
        
        // アニメーション管理に追加
        mFlagAnimatorList.add(flagAnimator);
        // Index i of mFlagList, mFlagAnimatorList and mFlagAnimationTime refers to the same
        // marker; the time entry is the play time saved for resuming after a pause.
        mFlagAnimationTime.add((long)0);
    }

    /**
     * 状態表示問い合わせ時の状態遷移処理
     * 
     * @param str 現在状態名
     */
    private void changeState(String str)
    {
        // The state is matched as a substring that includes the trailing CRLF; a reply matching
        // none of the three leaves the state unchanged.
        if (str.indexOf("STANDBY\r\n") != -1)
        {
            // 既に待機中の場合は処理無し
            if (STATE_STANDBY != mState)
            {
                changeStop();
            }
        }
        else if (str.indexOf("RECORDING\r\n") != -1)
        {
            if (STATE_RECORDING != mState)
            {
                // 状態遷移処理
                changeStop();
                // Passing through standby first makes changeStart take its from-standby path,
                // which resets the wave and markers and fades the wave layer in.
                changeStart();
            }
        }
        else if (str.indexOf("PAUSE\r\n") != -1)
        {
            if (STATE_PAUSE != mState)
            {
                // 状態遷移処理
                changeStop();
                // Two toggles from standby reach pause by way of recording, so the pause step sees
                // mOldState RECORDING, saves play times and starts blinking.
                changeStart();
                changeStart();
            }
        }
    }
    
    /**
     * アニメーション完了時の処理
     * 
     */
    private Animator.AnimatorListener mFladAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }
        @Override
        public void onAnimationRepeat(Animator animator) {
        }
        // Every marker lasts 30 s and they start in the order they were added, so the one ending
        // is taken to be the oldest, at index 0 of each list.
        @Override
        public void onAnimationEnd(Animator animator) {
            // 画面が一時停止状態の時は終了処理しない
            if (STATE_PAUSE == mState)
            {
                // Cancels made by pauseFlagAnimation also end the animator; returning here keeps
                // the paused marker and its saved time.
                return;
            }
            // アニメーション完了時は指標を画面から削除してリスト管理から削除
            if (mFlagList.size() != 0)
            {
                FlagView view = mFlagList.get(0);
                // 画面からフラグ表示を削除
                mLayoutWave.removeView(view);
                // リストから削除
                mFlagList.remove(0);
            }
            
            // アニメーションリストから削除
            if (mFlagAnimatorList.size() != 0)
            {
                mFlagAnimatorList.remove(0);
            }

            // アニメーション時間リストから削除
            if (mFlagAnimationTime.size() != 0)
            {
                // Each list is size-checked on its own, so none of the remove(0) calls runs on an
                // empty list.
                mFlagAnimationTime.remove(0);
            }
        }
        @Override
        public void onAnimationCancel(Animator animator) {
        }
    };

    /**
     * Bluetooth接続結果受信処理
     * 
     * @param msg メッセージ
     */
    private void connectComplete(Message msg)
    {
        switch (msg.arg1)
        {
        case BluetoothControl.CONNECT_END:
            // 接続処理完了の場合はプログレスダイアログを閉じる
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // On success the banner shows the connected text, and a state query is sent without
            // checking mIsthroughCommand, which is cleared below anyway.
            if (msg.arg2 == BluetoothControl.CONNECT_OK)
            {
                // 接続済み表示
                showConnect(MODE_RESULT);
                // 状態問い合わせ
                mBluetoothControl.throughCommand(BluetoothControl.THROUGH_STATE);
            }
            else
            {
                // Any other outcome shows the banner with its reconnect button.
                showConnect(MODE_CONNECT);
            }
            break;
            
        case BluetoothControl.COMPLETE_CONNECT:
            showConnect(MODE_GONE);
            break;
        default:
            break;
        }
        
        // Cleared for every connection message, known arg1 or not, so buttons are released
        // whenever a connection result arrives.
        mIsthroughCommand = false;
    }

    /**
     * コマンド送信または受信結果受信処理
     * 
     * @param msg メッセージ
     */
    private void commandComplete(Message msg)
    {
        // arg2 equal to BluetoothControl.CONNECT_NG stops the state change for STOP, START and
        // INDEX, but those cases still clear mIsthroughCommand.
        int state = msg.arg1;
        String str = (String) msg.obj;

        // arg2が1の場合は状態遷移しない
        int process = (msg.arg2 == BluetoothControl.CONNECT_NG) ? 1 : 0;
        
        // 処理種別からステートを取得
        switch (state)
        {
        case RESULT_STOP:
            mIsthroughCommand = false;
            if (process == 0)
            {
                changeStop();
            }
            break;
            
        case RESULT_START:
            mIsthroughCommand = false;
            if (process == 0)
            {
                changeStart();
            }
            break;
            
        case RESULT_INDEX:
            mIsthroughCommand = false;
            if (process == 0)
            {
                // changeIndex reads the first two characters of str as the index number, so
                // "07..." gives 7; a reply shorter than two characters, or not starting with
                // digits, makes it throw.
                changeIndex(str);
            }
            break;
            
        case RESULT_STATE:
            // State replies do not touch mIsthroughCommand, and changeState runs even when arg2 is
            // CONNECT_NG.
            changeState(str);
            break;
        default:
            break;
        }
    }

    /**
     * 画面表示切り替え処理
     * 
     */
    private void changeDisplayMode()
    {
        switch (mState)
        {
        // Standby leaves mLayoutWave visible; the fade-out from stopWaveDispAnimation takes its
        // alpha to 0 instead.
        case STATE_STANDBY:
            mIpodActiveImage.setVisibility(View.INVISIBLE);
            mIpodInactiveImage.setVisibility(View.VISIBLE);
            mStateStandbyImage.setVisibility(View.VISIBLE);
            mStateRecordingImage.setVisibility(View.INVISIBLE);
            mStatePauseImage.setVisibility(View.INVISIBLE);
            mStartStandbyGroup.setVisibility(View.VISIBLE);
            mStartRecordingGroup.setVisibility(View.INVISIBLE);
            mStartPauseGroup.setVisibility(View.INVISIBLE);
            mPauseImage.setVisibility(View.INVISIBLE);
            break;
        case STATE_RECORDING:
            // Making the layer visible supports the fade-in that changeAnimation has just started,
            // which animates alpha only.
            mLayoutWave.setVisibility(View.VISIBLE);
            mIpodActiveImage.setVisibility(View.VISIBLE);
            mIpodInactiveImage.setVisibility(View.INVISIBLE);
            mStateStandbyImage.setVisibility(View.INVISIBLE);
            mStateRecordingImage.setVisibility(View.VISIBLE);
            mStatePauseImage.setVisibility(View.INVISIBLE);
            mStartStandbyGroup.setVisibility(View.INVISIBLE);
            mStartRecordingGroup.setVisibility(View.VISIBLE);
            mStartPauseGroup.setVisibility(View.INVISIBLE);
            mPauseImage.setVisibility(View.INVISIBLE);
            break;
        case STATE_PAUSE:
            mIpodActiveImage.setVisibility(View.VISIBLE);
            mIpodInactiveImage.setVisibility(View.INVISIBLE);
            mStateStandbyImage.setVisibility(View.INVISIBLE);
            mStateRecordingImage.setVisibility(View.INVISIBLE);
            mStatePauseImage.setVisibility(View.VISIBLE);
            mStartStandbyGroup.setVisibility(View.INVISIBLE);
            mStartRecordingGroup.setVisibility(View.INVISIBLE);
            mStartPauseGroup.setVisibility(View.VISIBLE);
            mPauseImage.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    /**
     * アニメーションの切り替え処理
     * 
     */
    private void changeAnimation()
    {
        // ステートによって処理を分岐
        switch (mState)
        {
        // The wave and marker animators are not stopped here; startWaveAnimation and
        // startFlagAnimation reset them when recording next starts from standby.
        case STATE_STANDBY:
            stopStateAnimation();
            stopPauseAnimation();
            stopWaveDispAnimation();
            break;
        case STATE_RECORDING:
            startWaveAnimation();
            startFlagAnimation();
            stopStateAnimation();
            stopPauseAnimation();
            startWaveDispAnimation();
            break;
        case STATE_PAUSE:
            // Play times are saved and the blink starts only when mOldState is RECORDING, so a
            // pause that does not come from recording changes nothing here.
            pauseWaveAnimation();
            pauseFlagAnimation();
            startStateAnimation();
            startPauseAnimation();
            break;
        }
    }
    
    /**
     * 録画波形（背景）アニメーションの開始処理
     * 
     */
    private void startWaveAnimation()
    {
        // Moving from recording to recording needs no change and must not restart the sweep.
        if (STATE_RECORDING == mOldState)
        {
            return;
        }

        // 待機中からの場合はアニメーションを初期化
        if (STATE_STANDBY == mOldState)
        {
            // From standby the times reset to 15 s and 0, so the sweep begins fresh; from pause,
            // the times saved by pauseWaveAnimation are kept.
            stopWaveAnimation();
        }

        // アニメーション開始
        mWaveAnimator.start();
        // Both animators start and are then sought to their saved play times; for example, 15000
        // ms puts the first image at translation 0.
        mWaveAnimator2.start();

        // 録画波形のアニメーション時間設定
        mWaveAnimator.setCurrentPlayTime(mAnimationTime);
        mWaveAnimator2.setCurrentPlayTime(mAnimationTime2);
    }
    
    /**
     * 録画波形（背景）アニメーションの一時停止処理
     * 
     */
    private void pauseWaveAnimation()
    {
        if (STATE_RECORDING != mOldState)
        {
            // Only leaving recording has running sweeps whose positions are worth saving.
            return;
        }

        // アニメーション時間の退避
        mAnimationTime = mWaveAnimator.getCurrentPlayTime();
        mAnimationTime2 = mWaveAnimator2.getCurrentPlayTime();
        // アニメーションの停止
        mWaveAnimator.cancel();
        mWaveAnimator2.cancel();
    }
    
    /**
     * 録画波形（背景）アニメーションの停止処理
     * 
     */
    private void stopWaveAnimation()
    {
        // アニメーション時間の再設定
        mAnimationTime = WAVE_ANIMATION_DURATION_ONEDISPLAY;
        // Back to the spacing set in initWaveAnimation: first image on screen, second one width to
        // its right.
        mAnimationTime2 = 0;
        // アニメーションの停止
        mWaveAnimator.cancel();
        mWaveAnimator2.cancel();
    }
    
    /**
     * インデックス指標のアニメーション開始処理
     * 
     */
    private void startFlagAnimation()
    {
        // 録音中からの遷移は処理無し
        if (STATE_RECORDING == mOldState)
        {
            return;
        }
        
        // 待機中からの場合は指標の停止
        if (STATE_STANDBY == mOldState)
        {
            // From standby, the previous recording's markers are discarded first, so only markers
            // from this recording move.
            stopFlagAnimation();
        }
        
        // インデックス指標のアニメーション開始処理
        int nCnt = mFlagAnimatorList.size();
        
        for(int i = 0 ; i < nCnt ; i++)
        {
            ObjectAnimator flagAnimator = mFlagAnimatorList.get(i);
            flagAnimator.start();
            // Each marker resumes at its saved play time; markers added during the pause hold 0
            // and start from the right edge.
            flagAnimator.setCurrentPlayTime(mFlagAnimationTime.get(i));
        }

        // The markers are running again, so a later stop must cancel them and let the listener
        // remove them.
        mIsFlagCancel = false;
    }
    
    /**
     * インデックス指標のアニメーション一時停止処理
     * 
     */
    private void pauseFlagAnimation()
    {
        if (STATE_RECORDING != mOldState)
        {
            return;
        }
        
        // インデックス指標のアニメーション一時停止処理
        int nCnt = mFlagAnimatorList.size();
        
        for(int i = 0 ; i < nCnt ; i++)
        {
            ObjectAnimator flagAnimator = mFlagAnimatorList.get(i);
            // アニメーション開始時間の退避
            mFlagAnimationTime.set(i, flagAnimator.getCurrentPlayTime());
            // 停止処理
            flagAnimator.cancel();
        }

        // Tells stopFlagAnimation the markers are already cancelled; cancelling an animator that
        // is not running does not reach the listener, so the lists must be cleared directly.
        mIsFlagCancel = true;
    }
    
    /**
     * インデックス指標のアニメーション停止処理
     * 
     */
    private void stopFlagAnimation()
    {
        // インデックス指標のアニメーション停止処理
        int nCnt = mFlagAnimatorList.size();
        
        if (mIsFlagCancel)
        {
            
            // Each pass removes the head, so running the loop the original size times empties the
            // list.
            for(int i = 0 ; i < nCnt ; i++)
            {
                // アニメーション削除
                mFlagAnimatorList.remove(0);
            }
    
            nCnt = mFlagAnimationTime.size();
            
            for(int i = 0 ; i < nCnt ; i++)
            {
                // アニメーション時間削除
                mFlagAnimationTime.remove(0);
            }

            nCnt = mFlagList.size();
            for(int i = 0 ; i < nCnt ; i++)
            {
                // 画面からフラグ削除
                FlagView view = mFlagList.get(0);
                mLayoutWave.removeView(view);
                // フラグ削除
                mFlagList.remove(0);
            }
        }
        else
        {
            // mState is not PAUSE here, so each cancel ends the animator and the listener removes
            // index 0 from all three lists and from the layout; get(0) then returns the next
            // marker.
            for(int i = 0 ; i < nCnt ; i++)
            {
                // 停止処理（終了リスナーで先頭要素がリストから削除される）
                ObjectAnimator flagAnimator = mFlagAnimatorList.get(0);
                flagAnimator.cancel();
            }
        }

        mIsFlagCancel = false;
    }

    /**
     * 状態表示アニメーションの開始処理
     * 
     */
    private void startStateAnimation()
    {
        // The blink starts only on the step from recording to pause.
        if (STATE_RECORDING != mOldState)
        {
            return;
        }
        
        // 状態表示アニメーションの開始処理
        mStateAnimator.start();
    }
    
    /**
     * 状態表示アニメーションの停止処理
     * 
     */
    private void stopStateAnimation()
    {
        // Only leaving pause has a blink to stop; cancel leaves the alpha mid-fade, hence the
        // reset below.
        if (STATE_PAUSE != mOldState)
        {
            return;
        }
        
        // 状態表示アニメーションの停止処理
        mStateAnimator.cancel();
        // 透過率を１に戻す
        mStatePauseImage.setAlpha(PAUSE_ANIMATION_FROM_ALPHA);
    }
    
    /**
     * ポーズ中表示アニメーションの開始処理
     * 
     */
    private void startPauseAnimation()
    {
        if (STATE_RECORDING != mOldState)
        {
            return;
        }
        
        // ポーズ中表示アニメーションの開始処理
        mPauseAnimator.start();
    }
    
    /**
     * ポーズ中表示アニメーションの停止処理
     * 
     */
    private void stopPauseAnimation()
    {
        // Only leaving pause has a running overlay blink to cancel.
        if (STATE_PAUSE != mOldState)
        {
            return;
        }
        
        // ポーズ中表示アニメーションの停止処理
        mPauseAnimator.cancel();
    }
    
    /**
     * 録画中画面表示アニメーション開始処理
     * 
     */
    private void startWaveDispAnimation()
    {
        // The fade-in runs only from standby; after a pause, the layer is already at full alpha.
        if (STATE_STANDBY != mOldState)
        {
            return;
        }

        // 録画中画面表示アニメーション処理
        mStartWaveDispAnimator.start();
    }
    
    /**
     * 録画中画面非表示アニメーション開始処理
     * 
     */
    private void stopWaveDispAnimation()
    {
        // A changeStop while already in standby, as changeState does before changeStart, must not
        // fade out a layer that is not being shown.
        if (STATE_STANDBY == mOldState)
        {
            return;
        }

        // 録画中画面非表示アニメーション処理
        mStopWaveDispAnimator.start();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_ENABLEBLUETOOTH:
                    // Once Bluetooth is enabled, the old connection is dropped and connect starts
                    // a new attempt with the dialog; if refused, the banner offers the reconnect
                    // button.
                    if (RESULT_OK == resultCode)
                    {
                        // 再接続
                        mBluetoothControl.disconnect();
                        connect();
                    }
                    else
                    {
                        // 接続画面表示
                        showConnect(MODE_CONNECT);
                    }
                    break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Progressダイアログを表示する
     * 
     */
    private void showProgress()
    {
        // A dialog left from an earlier attempt is closed before it is replaced.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(mResources.getString(R.string.connect_title));
        mProgressDialog.setMessage(mResources.getString(R.string.connecting));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot dismiss the dialog; connectComplete closes it when it reports arg1 0.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        
        // 別スレッドで接続処理開始
        mBluetoothControl.startConnectThread();
    }

    /**
     * 接続状態の表示
     * 
     * @param mode 表示モード(1:Connect, 2:Result, 3:Gone)
     */
    private void showConnect(int mode)
    {
        switch (mode)
        {
        case MODE_CONNECT:
            // The button stays visible so the user can call connect again.
            mBluetoothConnectView.setVisibility(View.VISIBLE);
            mBtnConnect.setVisibility(View.VISIBLE);
            mTxtConnect.setText(mResources.getString(R.string.connect_message));
            break;
        case MODE_RESULT:
            mBluetoothConnectView.setVisibility(View.VISIBLE);
            // GONE rather than INVISIBLE, so the hidden button takes up no space in the banner.
            mBtnConnect.setVisibility(View.GONE);
            mTxtConnect.setText(mResources.getString(R.string.connected));
            break;
        case MODE_GONE:
            mBluetoothConnectView.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }
}
