/*
 * Opens an RFCOMM socket to a paired device on one thread, then reads its stream on a second
 * thread, reporting everything to the caller's Handler. connect, disconnect and the thread
 * callbacks synchronize on this object, and each callback first checks that its thread is still
 * the current one. This keeps a cancelled or replaced thread from reporting a failure, a loss or a
 * connection.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial (SPP/RFCOMM) link to a Bluetooth device: an external GPS sending NMEA lines or a
 * heart-rate belt sending binary frames. Everything it learns goes to the handler:
 * 8881 state change (arg1 = state, 9993 connected), 8882 data (ARRAYBYTE: byte[] obj, arg1 = length;
 * STRING: one line as String obj, arg1 = its length), 8884 device name (Bundle "device_name"),
 * 8885 connection failed, 8886 connection lost.
 */
public class BtConnection {
    public static enum OutputMode { ARRAYBYTE, STRING }

    public static final int STATE_NONE = 9990;
    public static final int STATE_CONNECTING = 9992;
    public static final int STATE_CONNECTED = 9993;

    public static final int MESSAGE_STATE_CHANGE = 8881;
    public static final int MESSAGE_READ = 8882;
    public static final int MESSAGE_DEVICE_NAME = 8884;
    public static final int MESSAGE_CONNECTION_FAILED = 8885;
    public static final int MESSAGE_CONNECTION_LOST = 8886;

    /**
     * This is the standard Serial Port Profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final OutputMode mode;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Reads and writes of the state go through synchronized methods, because the worker threads
     * change it.
     */
    private int state = STATE_NONE;

    public BtConnection(Context context, Handler handler, OutputMode mode) {
        this.adapter = getAdapter(context);
        this.handler = handler;
        this.mode = mode;
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager bm = context != null ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        // If no BluetoothManager is available, the process-wide default adapter is used.
        return bm != null ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Status of the phone's Bluetooth: 0 enabled, 1 no adapter, 2 adapter switched off.
     */
    public static int getStatus() {
        // This is static and uses the default adapter, not the one this connection was built with.
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null) return 1;
        return a.isEnabled() ? 0 : 2;
    }

    /** The link state: STATE_NONE, STATE_CONNECTING or STATE_CONNECTED (9993). */
    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        // Every state change, including a repeat of the same state, sends MESSAGE_STATE_CHANGE
        // with the new state in arg1.
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    /** Drops any current link and connects to the device with the given MAC address. */
    public synchronized void connect(String address) {
        // Any earlier link is cancelled first; its threads then see they are no longer current and
        // send nothing.
        cancelThreads();
        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (Exception e) {
            // no adapter or a malformed address
            handler.sendEmptyMessage(MESSAGE_CONNECTION_FAILED);
            return;
        }
        connectThread = new ConnectThread(device);
        connectThread.start();
        // The state is set after start; the new thread can't report back until this synchronized
        // method returns.
        setState(STATE_CONNECTING);
    }

    /** Closes the link; no failure or loss message follows. */
    public synchronized void disconnect() {
        cancelThreads();
        setState(STATE_NONE);
    }

    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Called while ConnectThread holds the monitor, after it has checked it wasn't cancelled. The
     * name message is sent before the CONNECTED state, and a SecurityException leaves the name
     * null.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
        }
        bundle.putString("device_name", name);
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        // A thread that was cancelled or replaced by a newer connect returns without sending
        // anything.
        if (connectThread != thread) return; // replaced or cancelled meanwhile
        connectThread = null;
        setState(STATE_NONE);
        handler.sendEmptyMessage(MESSAGE_CONNECTION_FAILED);
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        if (connectedThread != thread) return; // closed on purpose
        connectedThread = null;
        setState(STATE_NONE);
        handler.sendEmptyMessage(MESSAGE_CONNECTION_LOST);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;
        private volatile boolean cancelled;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        public void run() {
            try {
                try {
                    adapter.cancelDiscovery(); // discovery slows the connection down
                } catch (SecurityException e) {
                }
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (Exception e) {
                close();
                // A failure caused by cancel closing the socket is not reported.
                if (!cancelled) connectionFailed(this);
                return;
            }
            // Checking cancelled under the monitor that connect and disconnect hold means a
            // cancelled attempt can never become connected.
            synchronized (BtConnection.this) {
                if (cancelled) {
                    close();
                    return;
                }
                connected(socket, device);
            }
        }

        void cancel() {
            cancelled = true;
            close();
        }

        private void close() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                if (mode == OutputMode.STRING) {
                    // Lines are decoded as US-ASCII without their terminators, so "$GPGGA,...\r\n"
                    // arrives as "$GPGGA,..." with arg1 set to its length.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        handler.obtainMessage(MESSAGE_READ, line.length(), -1, line).sendToTarget();
                    }
                } else {
                    byte[] buffer = new byte[1024];
                    int n;
                    // Each chunk is copied because the buffer is reused; zero-length reads are
                    // skipped and -1 ends the loop.
                    while ((n = in.read(buffer)) >= 0) {
                        if (n > 0)
                            handler.obtainMessage(MESSAGE_READ, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
                    }
                }
            } catch (IOException e) {
                // falls through to connection lost
            }
            // A deliberate disconnect has already cleared connectedThread, so connectionLost sends
            // nothing in that case.
            cancel();
            connectionLost(this);
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
