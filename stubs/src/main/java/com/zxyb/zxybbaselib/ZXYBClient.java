// Stand-in for the writing board's device library: a plain board that scans, connects, sleeps and wakes, answering through its listener.
package com.zxyb.zxybbaselib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zxyb.zxybbaselib.c.a.a;

public class ZXYBClient {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SLEEP = 3;
    public static final int STATE_FAIL = 4;

    public interface Listener {
        void onScanStart();

        void onScanDevice(a device);

        void onScanStop();

        void onState(int state);
    }

    private final BluetoothAdapter adapter;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = STATE_DISCONNECTED;

    public ZXYBClient(Context context, Listener listener) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        this.adapter = manager == null ? null : manager.getAdapter();
        this.listener = listener;
    }

    /**
     * Reports each board the Bluetooth adapter is paired with, none while it is off; the scan ends
     * once the main thread has handled what came before.
     */
    public void scan() {
        listener.onScanStart();
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                listener.onScanDevice(new a(device.getName(), device.getAddress()));
            }
        }
        mainHandler.post(listener::onScanStop);
    }

    /** Connects to a Bluetooth board; it fails while the adapter is off or the address is not one. */
    public void connect(String address) {
        setState(STATE_CONNECTING);
        setState(adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address)
                ? STATE_CONNECTED : STATE_FAIL);
    }

    /** Connects to the board on the USB or serial port. */
    public void connect() {
        setState(STATE_CONNECTING);
        setState(STATE_CONNECTED);
    }

    /** Wakes a connected board up or puts it to sleep. */
    public void setWorkState(boolean working) {
        if (state == STATE_CONNECTED || state == STATE_SLEEP) {
            setState(working ? STATE_CONNECTED : STATE_SLEEP);
        }
    }

    public void close() {
        setState(STATE_DISCONNECTED);
    }

    private void setState(int state) {
        this.state = state;
        listener.onState(state);
    }
}
