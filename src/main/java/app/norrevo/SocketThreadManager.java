/*
 * Coordinates the connection lifecycle across the write and read threads. startThread either
 * starts the write thread or, if it is already running, disconnects and schedules a quick
 * reconnect. The write thread then connects and asks for a new read thread. Network loss, send
 * errors and read errors all disconnect and discard the reader; network recovery and errors also
 * schedule a write-thread reconnect. Two lock objects guard the thread references, and the started
 * flag decides whether network callbacks are acted on.
 */
package app.norrevo;

import android.os.Process;

import zalverel.util.Log2;

/**
 * Process-wide owner of the single write thread and the current read thread. The write thread
 * is replaced only after it has ended. The read thread is replaced after every stop.
 */
public class SocketThreadManager {
    public static final String TAG = "SocketThreadManager";
    public SocketReadThread readThread = null;
    public SocketWriteThread writeThread = null;
    public Object writeLock = null;
    public Object readLock = null;
    /**
     * Set by startThread and cleared by stopAll; onConnChanged ignores every event while it is
     * false.
     */
    public boolean started = false;

    private void ensureReadThread() {
        synchronized (readLock) {
            if (readThread == null) {
                readThread = new SocketReadThread("socket_read_thread");
                readThread.addListener(AppContext.getInstance());
            }
        }
    }

    private void ensureWriteThread() {
        synchronized (writeLock) {
            if (writeThread == null) {
                writeThread = new SocketWriteThread("socket_write_thread");
                writeThread.addListener(AppContext.getInstance());
            }
        }
    }

    public static class SingletonHolder {
        public static SocketThreadManager INSTANCE = new SocketThreadManager();

        public static SocketThreadManager getInstance() {
            return INSTANCE;
        }
    }

    public SocketThreadManager() {
        // The locks are created before ensureWriteThread, because synchronizing on a null field
        // would throw.
        readLock = new Object();
        writeLock = new Object();
        ensureWriteThread();
    }

    public static SocketThreadManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public void stopReadThread() {
        synchronized (readLock) {
            if (readThread != null) {
                readThread.stopThread();
            }
            // The reference is cleared so that the next startReadThread builds a fresh thread,
            // since a thread cannot be started twice.
            readThread = null;
        }
    }


    public void startReadThread() {
        // This is called from the write thread's onThreadReady each time a connect succeeds.
        ensureReadThread();
        readThread.start();
    }

    synchronized public void startThread() {
        Log2.d(TAG + "[[startThread]] myPid:"
                + Process.myPid() + " getName:" + Thread.currentThread().getName() + " id:"
                + Thread.currentThread().getId() + " initial:" + started);
        if (!started) {
            Log2.d(TAG + "[[startThread]] mWriteThread.isAlive():"
                    + writeThread.isAlive());
            // A running write thread is not started again. Instead the current connection and
            // reader are dropped, and a reconnect is scheduled in 200 ms.
            if (writeThread.isAlive()) {
                NorrevoClient.getInstance().disconnect();
                stopReadThread();
                writeThread.scheduleReconnect(200);
            } else {
                // Only the thread created by the constructor and never started is in state NEW. A
                // write thread stopped by stopAll(true) reaches this branch and is replaced.
                if (writeThread.getState() != Thread.State.NEW) {
                    // A finished thread cannot be started again, so a new one is created.
                    synchronized (writeLock) {
                        writeThread = null;
                    }
                    ensureWriteThread();
                }
                writeThread.start();
                NorrevoPushAgent.getInstance().setCid(NorrevoClient.getInstance().getDeviceIdString());
            }
        }
        // started becomes true on every call, including when it was already true.
        started = true;
    }

    public SocketWriteThread getWriteThread() {
        return writeThread;
    }

    public void stopAll(boolean shutdown) {
        stopReadThread();
        if (shutdown) {
            // The write thread is stopped only on shutdown, but its reference is kept so that
            // startThread can detect and replace the dead thread.
            writeThread.stopThread();
        }
        started = false;
    }

    public void onConnChanged(boolean connected) {
        Log2.d(TAG + "[[onConnChanged]] connected:" + connected);
        if (!started) return;
        // A connection that is not Wi-Fi is treated the same as having no network.
        if (connected && NetworkHelper.getInstance().isWifiType()) {
            onNetAvailable();
        } else {
            onNetUnavailable();
        }
    }

    private void onNetAvailable() {
        Log2.d(
                TAG + "onNetAvailable" + " apn:" + NetworkHelper.getInstance().getApn() + " wifi:"
                        + NetworkHelper.getInstance().isWifiAvailable());
        synchronized (writeLock) {
            if (writeThread != null) {
                // The 2000 ms delay replaces any reconnect that is already pending, because
                // scheduleReconnect removes earlier reconnect messages first.
                writeThread.scheduleReconnect(2000);
            }
        }
    }

    private void onNetUnavailable() {
        Log2.d(TAG + "[[onNetUnavailable]]");
        NorrevoClient.getInstance().disconnect();
        stopReadThread();
    }

    public void onSendDataError() {
        Log2.d(TAG + "[[onSendDataPkgError]] initial:" + started);
        NorrevoClient.getInstance().disconnect();
        stopReadThread();
        synchronized (writeLock) {
            if (writeThread != null) {
                writeThread.scheduleReconnect(2000);
            }
        }
    }

    public void onReadDataError() {
        Log2.d(TAG + "[[onReadDataError]] initial:" + started);
        // Takes the same steps as onSendDataError, but it is triggered by the reader's failure
        // instead of a failed send.
        NorrevoClient.getInstance().disconnect();
        stopReadThread();
        synchronized (writeLock) {
            if (writeThread != null) {
                writeThread.scheduleReconnect(2000);
            }
        }
    }
}
