/*
 * Runs the blocking socket reader on its own looper thread. Once started, onThreadReady takes the
 * write thread's handler and enters an endless loop that reads packets from NorrevoClient. Pushed
 * messages and tag lists are posted to the write thread, so listener callbacks run there. Proxied
 * HTTP responses are matched by id against the two pending maps. If the loop throws,
 * onReadDataError is posted to the write thread, which disconnects, discards this reader and
 * schedules a reconnect.
 */
package app.norrevo;

import android.os.Handler;

import zalverel.http.AsyncRequest;
import zalverel.http.Callback2;
import zalverel.http.Result;
import zalverel.protocol.MessageSpec;
import zalverel.protocol.Packets;
import zalverel.push3.MessageInfo;
import zalverel.push3.MessageHistory;
import zalverel.push3.MessageListener;
import zalverel.push3.SafeMessageListener;
import zalverel.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SocketReadThread extends BaseSocketThread {
    public static final String TAG3 = SocketReadThread.class.getSimpleName();
    public List<MessageListener> listeners = new ArrayList<>();
    /**
     * Both maps are keyed by request id. A response carries that id in its timestamp field, and it
     * removes its entries on the first match.
     */
    public Map<Long, AsyncRequest> pendingRequests = new ConcurrentHashMap<>();
    public Map<Long, Callback2> pendingHandlers = new ConcurrentHashMap<>();
    public Handler writeHandler = null;
    public NorrevoClient connection = NorrevoClient.getInstance();

    public SocketReadThread(String string) {
        super(string);
    }

    @Override
    public void onThreadReady() {
        // startReadThread is called from the write thread's onThreadReady after a connect, so the
        // write thread and its handler already exist at this point.
        writeHandler = SocketThreadManager.getInstance().getWriteThread().getHandler();
        try {
            // readLoop returns only by throwing. While it runs, this thread's looper cannot handle
            // any other posted message.
            readLoop();
        } catch (Throwable throwable) {
            Log2.e(
                    TAG3 + "doSocketRun NorrevoException isConnect:" +
                            connection.isSocketConnected(),
                    throwable
            );
            // Recovery is posted to the write thread because this reader is the thread being
            // stopped and replaced.
            writeHandler.post(new Runnable() {
                @Override
                public void run() {
                    SocketThreadManager.getInstance().onReadDataError();
                }
            });
        }
    }

    private void readLoop() {
        while (true) {
            Log2.d(TAG3 + "onlineWait isConnect:" + connection.isSocketConnected() + " isConnectServer:" + connection.isConnected());
            MessageSpec message = connection.readPacket();
            // A null read simply loops again. Opcodes other than 3, 5 and 6 are read and then
            // ignored.
            if (message == null) {
                continue;
            }
            // Opcodes: 3 pushed message, 5 tag list, 6 proxied response
            if (message.getOpcode() == 3) {
                handlePush((Packets.MessagePacket) message);
            } else if (message.getOpcode() == 5) {
                Packets.TagList topics = (Packets.TagList) message;
                dispatchTopics(topics);
            } else if (message.getOpcode() == 6) {
                Packets.HttpProxyResponse response = (Packets.HttpProxyResponse) message;
                handleResponse(response);
            }
        }
    }

    public void addListener(MessageListener ch) {
        SafeMessageListener safeListener = new SafeMessageListener(ch);
        listeners.add(safeListener);
    }

    private void handlePush(final Packets.MessagePacket packet) {
        writeHandler.post(new Runnable() {
            @Override
            public void run() {

                MessageInfo message = packet.getMessage();

                // sendOne runs for every pushed message, duplicates included. Only messages that
                // MessageHistory records as new reach the listeners.
                connection.sendOne(message);

                boolean unique = MessageHistory.getInstance().recordMessage(message);
                if (unique) {
                    for (MessageListener ch : listeners) {
                        ch.onMessage(message);
                    }
                }
            }
        });
    }

    private void dispatchTopics(final Packets.TagList packet) {
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                Set<String> tags = packet.getTags();
                for (MessageListener ch : listeners) {
                    ch.onMessageIds(tags);
                }
            }
        });
    }


    private void handleResponse(final Packets.HttpProxyResponse packet) {
        // For example, a response whose timestamp is 42 resolves the request or callback that was
        // stored under key 42.
        long requestId = packet.getTimestamp();
        final Result result = new Result(packet.getStatusCode(), packet.getBody());

        // Both entries are removed, so a response resolves at most once. A callback takes
        // precedence and runs on the write thread. Otherwise the result is set on the request from
        // this thread. With neither entry, the response is dropped.
        final AsyncRequest request = pendingRequests.remove(requestId);
        final Callback2 callback = pendingHandlers.remove(requestId);

        if (callback != null) {
            writeHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(request, result);
                }
            });
        } else if (request != null) {
            request.setResponse(result);
        }
    }

}
