package recorder;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the LS-P2 voice recorder, a device that is not here. It pairs itself with
 * Robolectric's Bluetooth adapter and answers the app's CRLF command lines on Robolectric's
 * RFCOMM socket from its own state: standby, recording or pause.
 */
public class LsP2Recorder extends Thread {

    public static final String ADDRESS = "00:01:13:1B:00:01";

    private final BluetoothSocket mSocket;
    private String mState = "STANDBY";
    private int mIndex = 0;
    private volatile boolean mSilent = false;
    /** Every command line that came over the link, CRLF left off. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private LsP2Recorder(BluetoothSocket socket) {
        super("LS-P2");
        setDaemon(true);
        mSocket = socket;
    }

    /** Turns Bluetooth on, pairs a recorder with the given name and switches it on. */
    public static LsP2Recorder pair(String name) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        LsP2Recorder recorder = new LsP2Recorder(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        recorder.start();
        return recorder;
    }

    /** While silent the recorder takes commands and answers none. */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    /** Runs one command, from the link or from the recorder's own buttons, and gives its reply. */
    public synchronized String command(String command) {
        boolean running = !mState.equals("STANDBY");
        switch (command) {
        case "RECORD":
            if (!running) {
                mIndex = 0;
            }
            mState = mState.equals("RECORDING") ? "PAUSE" : "RECORDING";
            return "OK";
        case "STOP":
            mState = "STANDBY";
            return running ? "OK" : "NG";
        case "INDEX":
            return running ? String.format("%02d", ++mIndex) : "NG";
        case "STATE":
            return mState;
        default:
            return "NG";
        }
    }

    /** Reads command lines until the app has connected and then closed the link. */
    @Override
    public void run() {
        InputStream in = shadowOf(mSocket).getOutputStreamSink();
        OutputStream out = shadowOf(mSocket).getInputStreamFeeder();
        StringBuilder line = new StringBuilder();
        boolean linked = false;
        try {
            while (!linked || mSocket.isConnected()) {
                linked |= mSocket.isConnected();
                if (in.available() == 0) {
                    Thread.sleep(20);
                    continue;
                }
                line.append((char) in.read());
                if (line.toString().endsWith("\r\n")) {
                    String command = line.substring(0, line.length() - 2);
                    line.setLength(0);
                    received.add(command);
                    String reply = command(command);
                    if (!mSilent) {
                        out.write((reply + "\r\n").getBytes());
                        out.flush();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }
}
