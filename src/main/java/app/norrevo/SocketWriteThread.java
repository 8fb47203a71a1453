/*
 * Owns the connection on its own looper thread. onThreadReady runs at start and on every reconnect
 * message; it connects when needed, starts the read thread, arms the heartbeat and sends the login
 * packet, or else schedules a backoff retry. Every outgoing packet goes through sendPacket on this
 * thread. sendPacket drops packets while disconnected, re-arms the heartbeat after each successful
 * send and reports failures to SocketThreadManager.
 */
package app.norrevo;

import android.os.Message;
import android.text.TextUtils;

import zalverel.util.Log2;
import zalverel.protocol.Messages;
import zalverel.protocol.MessageWriter;
import zalverel.push3.MessageListener;
import zalverel.push3.SafeMessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SocketWriteThread extends BaseSocketThread {
    public static final String TAG2 = SocketWriteThread.class.getSimpleName();
    /**
     * what codes handled by handleLooperMessage on this thread's handler.
     */
    public static final int MSG_RECONNECT = 9526;
    public static final int MSG_HEARTBEAT = 9527;
    public static final int MAX_RETRY_COUNT = 3;

    public List<MessageListener> listeners = new ArrayList<>();
    /**
     * Counts failed connect attempts in a row; a successful connect resets it to 0.
     */
    public int failCount = 0;
    public int retryCount = 0;
    public NorrevoClient connection = NorrevoClient.getInstance();
    public Random random = new Random();

    public SocketWriteThread(String string) {
        super(string);
    }

    @Override
    public void onThreadReady() {
        // Already connected on Wi-Fi: nothing happens here, and no further reconnect is scheduled.
        if (connection.isSocketConnected() && NetworkHelper.getInstance().isWifiType()) {
            return;
        }
        Log2.d(TAG2 + "auto connect running now >>>>>>>>> ");
        // A connect is attempted only when the net type is not -1 and the network is Wi-Fi;
        // otherwise the attempt counts as a failure.
        boolean hasNetwork = AppContext.getInstance().getNetType() != -1 && NetworkHelper.getInstance().isWifiType();
        if (hasNetwork) {
            try {
                connection.connect(handler);
                failCount = 0;
                retryCount = 0;
                Log2.d(TAG2 + "connect success");
                SocketThreadManager.getInstance().startReadThread();
                scheduleHeartbeat();
                sendLoginPacket();
            } catch (Throwable e) {
                e.printStackTrace();
                failCount++;
                Log2.d(TAG2 + "connect is failed");
            }
        } else {
            failCount++;
        }

        int k = failCount;
        // retryCount is failCount capped at MAX_RETRY_COUNT. After a success it is 0, so no retry
        // is scheduled.
        retryCount = k >= MAX_RETRY_COUNT ? MAX_RETRY_COUNT : k;

        if (retryCount > 0) {
            // Delay grows with the failure count (capped) times a random 20-59 seconds
            int randomNumber = random.nextInt(40) + 20;

            // For example, 2 failures and a random value of 30 give 2*30*1000 = 60000 ms. The
            // largest delay is 3*59*1000 = 177000 ms.
            long delay = retryCount * randomNumber * 1000;

            scheduleReconnect(delay);
        }

        Log2.d(TAG2 + "auto connect running end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    }

    public void scheduleReconnect(long delay) {
        // onClear is posted to the listeners before the reconnect message is queued, and it runs
        // on this thread.
        notifyListeners();
        // Earlier reconnect messages are removed, so only the most recently requested delay stays
        // pending.
        handler.removeMessages(MSG_RECONNECT);
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
    }

    public void addListener(MessageListener ch) {
        SafeMessageListener safeListener = new SafeMessageListener(ch);
        listeners.add(safeListener);
        // The same wrapped listener is also registered with the connection, so listeners receive
        // both connection events and onClear.
        connection.addListener(safeListener);
    }

    public void postPacket(final MessageWriter packet) {
        // Other threads queue sends through this method, so all socket writes happen one at a time
        // on this thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendPacket(packet);
            }
        });
    }

    private void sendPacket(MessageWriter packet) {
        // Packets sent while disconnected are dropped, not queued.
        if (!NorrevoClient.getInstance().isSocketConnected() || !NorrevoClient.getInstance().isConnected()) {
            return;
        }
        try {
            NorrevoClient.getInstance().sendMessage(packet);
            // Each successful send pushes the next heartbeat back a full period, so heartbeats go
            // out only after an idle period.
            scheduleHeartbeat();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the manager disconnects, discards the reader and schedules a reconnect in
            // 2000 ms.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SocketThreadManager.getInstance().onSendDataError();
                }
            });
        }
    }

    @Override
    synchronized public void stopThread() {
        // The heartbeat is cancelled before the looper quits, so no heartbeat message stays
        // queued.
        cancelHeartbeat();
        super.stopThread();
    }

    private void notifyListeners() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener ch : listeners) {
                    ch.onClear();
                }
            }
        });
    }

    @Override
    public void handleLooperMessage(Message message) {
        super.handleLooperMessage(message);
        switch (message.what) {
            case MSG_RECONNECT:
                onThreadReady();
                break;
            case MSG_HEARTBEAT:
                sendPacket(new Messages.HeartbeatMessage());
                break;
            default:
                break;
        }
    }

    public void scheduleHeartbeat() {
        cancelHeartbeat();
        // A pending heartbeat is always removed first, so at most one is queued. A new one is
        // armed only while connected.
        if (handler == null || !(NorrevoClient.getInstance().isSocketConnected())
                || !NorrevoClient.getInstance().isConnected()) {
            return;
        }
        // The period is in seconds; the default of 180 gives a delay of 180000 ms.
        long period = NorrevoManager.getInstance().getLongCached("key_norrevo_heart_beat_period", 180L);
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, period * 1000);
    }

    public void cancelHeartbeat() {
        if (handler != null) {
            handler.removeMessages(MSG_HEARTBEAT);
        }
    }

    public void sendLoginPacket() {
        // The login is posted so it runs after the current onThreadReady finishes, and it is
        // skipped when the user name is empty.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String userName = AppContext.getInstance().getUserName();
                    if (!TextUtils.isEmpty(userName)) {
                        sendPacket(new Messages.SaveAliasMessage(userName));
                    }
                }
            });
        }
    }

}
