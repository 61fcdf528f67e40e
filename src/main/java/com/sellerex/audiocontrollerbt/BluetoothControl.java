/*
 * Connects to a paired recorder over an RFCOMM serial socket, sends it one-line text commands and
 * reports each result to the caller's Handler. startConnectThread runs open and then connect on a
 * background thread. Commands go through throughCommand onto a single HandlerThread, so each
 * command's write and read run one at a time. start must be called first, since it creates that
 * command handler and the timeout watcher. Once connected, a timer queues a state query every 10
 * seconds, and the watcher tears the link down if a command's reply takes over 5 seconds.
 */
package com.sellerex.audiocontrollerbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothControl {

    private static final String TAG = "BluetoothControl";

    /**
     * Milliseconds a command may wait for its reply. The watcher checks every
     * COMMAND_TIMEOUT_INTERVAL ms, so a stalled command is caught between about 5000 and 5200 ms
     * after it was written.
     */
    private static final int COMMAND_TIMEOUT = 5000;
    private static final int COMMAND_TIMEOUT_INTERVAL = 200;
    /**
     * Delay before the first STATE poll, and the period between polls once connected.
     */
    private static final int WATCHCONNECT_INTERVAL = 10000;
    /**
     * How long the connect thread waits after reporting success before it posts COMPLETE_CONNECT.
     */
    private static final int TIME_DISP_CONNECTED = 2000;

    /**
     * Commands and replies are lines ending in CRLF. readCommand keeps the terminator, so a reply
     * matches these constants only with CRLF included.
     */
    private static final String SPP_INDEX = "INDEX\r\n";
    private static final String SPP_RECORD = "RECORD\r\n";
    private static final String SPP_STOP = "STOP\r\n";
    private static final String SPP_STATE = "STATE\r\n";
    private static final String SPP_NG = "NG\r\n";

    public static final String SPP_STATE_STANDBY = "STANDBY" + "\r\n";
    public static final String SPP_STATE_RECORDING = "RECORDING" + "\r\n";
    public static final String SPP_STATE_PAUSE = "PAUSE" + "\r\n";

    //LS-P2のSPPサービスのUUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //LS-P2機種名
    private static final String BT_TERMINAL = "LS-P2";
    //LS-P2 MACデバイスアドレス前半
    private static final String BT_ADDRESS_PREFIX = "00:01:13:1B:";

    //Eventキー
    public static final int EVENT_CONNECT = 0; //接続
    /**
     * Messages to the parent use what as the event key. For EVENT_CONNECT, arg1 is CONNECT_END or
     * COMPLETE_CONNECT and arg2 is the result. For EVENT_COMMAND, arg1 is a MainActivity result
     * code, arg2 is checkRead's value and obj is the raw reply.
     */
    public static final int EVENT_COMMAND = 1; //文字列

    //接続EventKey
    public static final int COMPLETE_CONNECT = 1;

    //接続結果Value
    public static final int CONNECT_END = 0;
    public static final int CONNECT_OK = 0;
    public static final int CONNECT_NG = 1;

    //コマンドEventKey
    public static final int THROUGH_STOP = 0;
    /**
     * These are the what codes for mCommandHandler. sendCommnad maps them to bytes and ignores any
     * other value.
     */
    public static final int THROUGH_START = 1;
    public static final int THROUGH_PAUSE = 2;
    public static final int THROUGH_INDEX = 3;
    public static final int THROUGH_STATE = 4;

    private BluetoothAdapter mBluetooth = null;
    private BluetoothSocket mSocket = null;
    private String mBtAddress = null;
    private Handler mParentHandler = null;

    private OutputStream  mOutStream = null;
    private InputStream   mInStream = null;

    private HandlerThread mHandlerThread = null;
    private Handler mCommandHandler = null;
    private Thread mConnectThread = null;

    /**
     * Time the current command was written, or 0 when none is pending. It is volatile because the
     * command thread writes it while the watcher thread reads it.
     */
    private volatile long mLastCommandTime = 0;
    /**
     * Last complete reply line, including CRLF. readCommand writes it; checkRead and the
     * EVENT_COMMAND message read it.
     */
    private String mReceiveData = "";
    /**
     * Set by stop. The watcher reads it after each sleep, so it exits within one interval.
     */
    private volatile boolean mTimeOutWatchThreadEnd = false;
    private TimerTask mConnectWatchThread = null;

    public BluetoothControl(Handler handler) {
        mParentHandler = handler;
        mBluetooth = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Picks the recorder from the bonded devices, first by exact name and then by address prefix,
     * and stores its address. It creates a new RFCOMM socket only when the device is bonded or
     * bonding and no connected socket exists. It returns true even when the bond state skips
     * creation, leaving connect to fail if mSocket is null. It never connects itself.
     */
    private boolean open() {
        //Bluetooth接続チェック
        if (null == mBluetooth) {
            Log.e(TAG, "No Support Bluetooth");
            return false;
        }

        // ペアリングされたデバイス一覧から、LS-P2を検索
        Set<BluetoothDevice> pairDevices = mBluetooth.getBondedDevices();
        if (pairDevices.size() == 0) {
            Log.e(TAG, "No paired device list");
            return false;
        }

        mBtAddress = null;
        for (BluetoothDevice device : pairDevices) {
            Log.i(TAG, String.valueOf(device.getName()));
            if (BT_TERMINAL.equals(device.getName())) {
                mBtAddress = device.getAddress();
                break;
            }
        }

        //localnameでLS-P2が取れなかったら、macアドレスでも探す
        if (null == mBtAddress) {
            Log.e(TAG, "No paired " + BT_TERMINAL);
            for (BluetoothDevice device : pairDevices) {
                if (device.getAddress().startsWith(BT_ADDRESS_PREFIX)) {
                    mBtAddress = device.getAddress();
                    break;
                }
            }
            if (null == mBtAddress) {
                return false;
            }
        }

        //デバイスの取得
        mBluetooth.cancelDiscovery(); //Discoveryよりも優先的に処理させる
        BluetoothDevice device = mBluetooth.getRemoteDevice(mBtAddress);
        if (null == device) {
            Log.e(TAG, "getRemoteDevice err " + BT_TERMINAL);
            return false;
        }

        //Bonded/Bondingのときのみsocket作成
        if (device.getBondState() == BluetoothDevice.BOND_BONDED || device.getBondState() == BluetoothDevice.BOND_BONDING) {
            if (mSocket == null || !mSocket.isConnected()) {
                try {
                    mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } catch (IOException e) {
                    Log.e(TAG, "createRfcommSocketToServiceRecord e=" + e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blocks inside mSocket.connect, which is why it runs on the connect thread. On success it
     * caches the streams used by writeCommand and readCommand. On failure it closes and nulls the
     * socket, so the next open builds a fresh one.
     */
    private synchronized boolean connect(){
        if (null == mBluetooth) {
            Log.e(TAG, "No Support Bluetooth");
            return false;
        }
        mBluetooth.cancelDiscovery(); //Discoveryよりも優先的に処理させる

        try {
            // Short pause after cancelling discovery, before the socket connect.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Log.e(TAG, "sleep e=" + e.getMessage());
        }

        //SPP接続
        if (mSocket == null) {
            Log.e(TAG, "mSocket null");
            return false;
        }
        try {
            mSocket.connect();
            mOutStream = mSocket.getOutputStream();
            mInStream = mSocket.getInputStream();
        } catch (IOException e) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException ce) {
                Log.e(TAG, "mSocket close e=" + ce.getMessage());
            }
            Log.e(TAG, "mSocket connect e=" + e.getMessage());
            return false;
        }
        return true;

    }

    /**
     * Closes the socket and stops STATE polling. It sends no message to the parent; findDisconnect
     * adds that.
     */
    public void disconnect() {
        if (null != mSocket) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException e) {
                Log.e(TAG, "mSocket close e=" + e.getMessage());
            }
        }
        stopConnectWatchThread();
    }

    /**
     * Shared failure path for write, read and timeout. It zeroes the pending time so the watcher
     * does not fire again, closes the link and posts EVENT_CONNECT with CONNECT_NG.
     */
    private void findDisconnect() {

        mLastCommandTime = 0;
        disconnect();
        mParentHandler.obtainMessage(EVENT_CONNECT, CONNECT_END , CONNECT_NG).sendToTarget();
    }

    /**
     * Creates the single command thread, whose handler calls sendCommnad for each queued what
     * code, and then starts the timeout watcher. It must run before throughCommand, which needs
     * mCommandHandler.
     */
    public void start() {

        mHandlerThread  = new HandlerThread("CommandThread");
        mHandlerThread.start();

        mCommandHandler = new Handler(mHandlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                sendCommnad(msg.what);
            }
        };

        mTimeOutWatchThread.start();

    }

    /**
     * Flags the watcher to exit, cancels polling and quits the command looper, which drops any
     * queued commands. It then closes the socket. After this call throughCommand has no handler.
     */
    public void stop() {
        mTimeOutWatchThreadEnd = true;
        stopConnectWatchThread();
        if (null != mCommandHandler) {
            mCommandHandler = null;
        }
        if (null != mHandlerThread) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }

        if (null != mSocket) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException e) {
                Log.e(TAG, "mSocket close e=" + e.getMessage());
            }
        }
    }

    /**
     * Queues the code on the command thread and returns at once; the result arrives later as
     * EVENT_COMMAND. The poll timer also calls this with THROUGH_STATE.
     */
    public void throughCommand(int cmd) {

        mCommandHandler.obtainMessage(cmd).sendToTarget();

    }

    /**
     * Runs on the command thread. It maps the code to bytes and a result type, marks the command
     * pending, writes it and then blocks reading one reply line. For example, THROUGH_STATE writes
     * STATE\r\n; a reply of RECORDING\r\n posts arg1 RESULT_STATE, arg2 CONNECT_OK and obj
     * RECORDING\r\n.
     */
    private void sendCommnad(int cmd) {

        byte[] command;
        int eventType;

        switch (cmd) {
        case THROUGH_START:
            eventType = MainActivity.RESULT_START;
            command = SPP_RECORD.getBytes();
            break;
        case THROUGH_STOP:
            eventType = MainActivity.RESULT_STOP;
            command = SPP_STOP.getBytes();
            break;
        case THROUGH_PAUSE:
            eventType = MainActivity.RESULT_START;
            command = SPP_RECORD.getBytes();
            break;
        case THROUGH_INDEX:
            eventType = MainActivity.RESULT_INDEX;
            command = SPP_INDEX.getBytes();
            break;
        case THROUGH_STATE:
            eventType = MainActivity.RESULT_STATE;
            command = SPP_STATE.getBytes();
            break;
        default:
            return;
        }

        // Set before the write so that the watcher also covers a write that blocks.
        mLastCommandTime = System.currentTimeMillis();

        //Writeコマンド
        if (!writeCommand(command)) {
            Log.e(TAG, "writeCommand failed !");
            findDisconnect();
            return;
        }

        //Readコマンド
        if (!readCommand()) {
            Log.e(TAG, "readCommand failed !");
            findDisconnect();
            return;
        }

        // Cleared before reporting so the watcher sees no pending command.
        mLastCommandTime = 0;

        mParentHandler.obtainMessage(EVENT_COMMAND, eventType , checkRead(), mReceiveData).sendToTarget();
        return;
    }
    
    private boolean writeCommand(byte[] commnad) {

        if (mOutStream == null) {
            Log.e(TAG, "mOutStream == null !");
            return false;
        }

        //Write
        try {
            mOutStream.write(commnad);
            Log.i(TAG, "writeCommand:" + new String(commnad));
        } catch (IOException e) {
            Log.e(TAG, "mOutStream write e=" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Reads one byte at a time and decodes each byte alone, until the text ends with CRLF, so
     * replies are taken as single-byte characters. The loop exits only on CRLF or an IOException.
     */
    private boolean readCommand() {

        //Read
        if (null == mInStream) {
            Log.e(TAG, "readCommand null == mInStream");
            return false;
        }

        try {
            String resp = "";
            while (true) {
                byte[] buf = new byte[1];
                buf[0] = (byte) mInStream.read();
                resp += new String(buf);
                if (resp.endsWith("\r\n")) {
                    Log.i(TAG, "readCommand:" + resp);
                    mReceiveData = resp;
                    break;
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "mInStream read e=" + e.getMessage());
            Log.e(TAG, "readCommand IOException");
            return false;
        }
        return true;
    }

    /**
     * Only an exact NG\r\n reply gives CONNECT_NG (1). Any other line, including unknown text,
     * gives CONNECT_OK (0).
     */
    private int checkRead() {
        if (mReceiveData.equals(SPP_NG)) {
            Log.e(TAG, "checkRead NG");
            return CONNECT_NG;
        }
        return CONNECT_OK;
    }

    public boolean isBluetoothEnable() {
        return mBluetooth.isEnabled();
    }

    public boolean isConnect() {
        //socketがnullでもFalseの意味
        return (null == mSocket) ? false : mSocket.isConnected();
    }

    /**
     * Each call starts a new thread running mRunnable. The earlier thread reference is dropped,
     * not stopped.
     */
    public void startConnectThread() {
        if (null != mConnectThread) {
            mConnectThread = null;
        }

        mConnectThread = new Thread(mRunnable);
        mConnectThread.start();
    }

    // 接続スレッド
    Runnable mRunnable = new Runnable() {
        // Posts CONNECT_END with the result as soon as open and connect finish. On success it also
        // starts polling, sleeps TIME_DISP_CONNECTED and then posts COMPLETE_CONNECT. The parent
        // therefore gets two messages on success and one on failure.
        @Override
        public void run() {

            //mSocket作成
            boolean result = open();

            //接続
            if (result) {
                result = connect();
                if (result) {
                    startConnectWatchThread();
                }
            }
            mParentHandler.obtainMessage(EVENT_CONNECT, CONNECT_END, (result ? CONNECT_OK : CONNECT_NG)).sendToTarget();
            try {
                if (result) {
                    Thread.sleep(TIME_DISP_CONNECTED);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "sleep e=" + e.getMessage());
            }
            if (result) {
                mParentHandler.obtainMessage(EVENT_CONNECT, COMPLETE_CONNECT, 0).sendToTarget();
            }
        }
    };

    // コマンド応答のタイムアウト監視
    private Thread mTimeOutWatchThread = new Thread("TimeOutWatchThread") {
        // Checks every COMMAND_TIMEOUT_INTERVAL ms. For example, a command written at t=0 with no
        // reply is found late at the first check after t=5000, and findDisconnect runs.
        // findDisconnect resets the time to 0, so one stall fires only once.
        public void run() {
            while (true) {
                try {
                    sleep(COMMAND_TIMEOUT_INTERVAL);
                } catch (InterruptedException e) {
                }
                if (0 != mLastCommandTime) {
                    if (COMMAND_TIMEOUT < (System.currentTimeMillis() - mLastCommandTime)) {
                        Log.e(TAG, "Command TIME OUT");
                        findDisconnect();
                    }
                }
                //終了
                if(mTimeOutWatchThreadEnd){
                    break;
                }
            }
        }
    };

    /**
     * Replaces any running poll task, then schedules THROUGH_STATE on a new Timer thread. The
     * first poll comes after 10 s and the next ones every 10 s.
     */
    private void startConnectWatchThread() {
        stopConnectWatchThread();
        mConnectWatchThread = new TimerTask() {
            public void run() {
                throughCommand(THROUGH_STATE);
            }
        };
        Timer watchTimer = new Timer("ConnectWatchThread");
        watchTimer.scheduleAtFixedRate(mConnectWatchThread, WATCHCONNECT_INTERVAL, WATCHCONNECT_INTERVAL);
    }

    /**
     * Cancelling the task stops further polls. Does nothing when no task is scheduled.
     */
    private void stopConnectWatchThread() {
        if (null != mConnectWatchThread) {
            mConnectWatchThread.cancel();
            mConnectWatchThread = null;
        }
    }
}
