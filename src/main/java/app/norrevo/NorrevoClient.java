/*
 * Maintains one socket connection to a push server, plus the numeric device id used to
 * authenticate on it. On construction the id is loaded from a cache file, a second file or a
 * NorrevoManager string, and parsed as JSON. connect fetches an id over HTTP if none is known and
 * asks an HTTP route endpoint for a host:port. It then opens a SocketChannel, reads a meta packet,
 * sends an auth message and reads offline messages until an end packet. Frames are a two-byte
 * unsigned length followed by the body; acks are posted onto the Handler given to connect.
 */
package app.norrevo;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.torbedor.norrevo.core.NorrevoException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import zalverel.http.HttpRequest;
import zalverel.util.Log2;
import zalverel.protocol.MessageDecoder;
import zalverel.protocol.MessageReader;
import zalverel.protocol.MessageSpec;
import zalverel.protocol.MessageWriter;
import zalverel.protocol.Messages.AuthMessage;
import zalverel.protocol.Messages.MessageAckMessage;
import zalverel.protocol.Packets.ErrorPacket;
import zalverel.protocol.Packets.MessagePacket;
import zalverel.protocol.Packets.MetaPacket;
import zalverel.push3.MessageHistory;
import zalverel.push3.MessageInfo;
import zalverel.push3.MessageListener;

/**
 * 业务接层，处理socket链接与通讯
 */
public class NorrevoClient {

    public static final String TAG = NorrevoClient.class.getSimpleName();

    public static final String PRODUCT_ID = "ireader-norrevo";

    public static final int PROTOCOL_VERSION = 1;

    public static final String HOST = "push.service.example";

    public static final int PORT = 8082;

    public static final String DEVICE_FILE_SUFFIX = ".norrevo_device";

    /**
     * Zero means no id is known, which makes connect fetch one; getDeviceIdString returns an empty
     * string unless the value is above zero.
     */
    public long deviceId;

    /**
     * Each listener receives newly recorded offline messages and then onStop, in the order
     * listeners were added.
     */
    public List<MessageListener> listeners = new ArrayList<>();

    public static final String DEVICE_ID_KEY = "device_id";

    public static final String DEVICE_MODEL = Build.MODEL;

    /**
     * Replaced by each connect; isSocketConnected checks this channel only, so sendMessage works
     * during the handshake while connected is still false.
     */
    public SocketChannel channel;
    public Handler handler = null;
    /**
     * Set true only after connect finishes the whole handshake, and cleared by disconnect.
     */
    public boolean connected = false;

    static {
        // Runs when the class is initialized, before any channel is opened here, so host names
        // resolved for the socket prefer IPv4 addresses.
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    public NorrevoClient() {
        // Any failure while loading is logged and leaves deviceId at zero.
        loadDeviceId();
    }

    /**
     * 单例
     */
    public static class InstanceHolder {
        /**
         * Created the first time InstanceHolder is used, so the device id is read from storage at
         * that moment rather than when the outer class loads.
         */
        public static NorrevoClient INSTANCE = new NorrevoClient();

        public static NorrevoClient getInstance() {
            return INSTANCE;
        }
    }

    public static NorrevoClient getInstance() {
        return NorrevoClient.InstanceHolder.getInstance();
    }

    /**
     * Tries three sources in order and returns the first non-empty one; these are the same three
     * places persistDeviceId writes to.
     */
    private String readDeviceIdFromStorage() {
        String deviceInfo = readFile(getDeviceFilePath());
        if (TextUtils.isEmpty(deviceInfo)) {
            deviceInfo = readFile(getDeviceId());
            if (TextUtils.isEmpty(deviceInfo)) {
                deviceInfo = NorrevoManager.getInstance().getString("key_norrevo_socket_token", "");
            }
        }
        return deviceInfo;
    }

    /**
     * Returns an empty string when the file is missing or the first read fails. Lines are joined
     * without separators, so a file holding "a" and "b" on two lines gives "ab".
     */
    private String readFile(String path) {
        File file = new File(path);
        String res = "";
        if (file.exists()) {
            BufferedReader reader = null;
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);
                reader = new BufferedReader(fileReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    res += line;
                }
            } catch (Exception e) {
                Log2.error(TAG, e);
            } finally {

                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (Throwable throwable) {
                        Log2.error(TAG, throwable);
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Throwable throwable) {
                        Log2.error(TAG, throwable);
                    }
                }
            }
        }
        return res;
    }

    /**
     * FileWriter without append replaces the whole file; errors are only logged, so a caller such
     * as persistDeviceId carries on with its next store.
     */
    private void writeFile(String path, String content) {
        BufferedWriter writer = null;
        try {
            File file = new File(path);
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(content);
            writer.flush();
        } catch (Exception e) {
            Log2.error(TAG, e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                Log2.error(TAG, e);
            }
        }
    }

    private void loadDeviceId() {
        try {
            String deviceInfo = readDeviceIdFromStorage();
            if (!TextUtils.isEmpty(deviceInfo)) {
                JSONObject jsonObject = new JSONObject(deviceInfo);
                // optLong yields 0 when the key is absent or not a number, so such content behaves
                // like having no id; malformed JSON throws and is caught below.
                deviceId = jsonObject.optLong(DEVICE_ID_KEY);
            }
        } catch (Exception e) {
            Log2.error(TAG, e);
        }
    }

    /**
     * 持久化deviceId
     */
    private void persistDeviceId() {
        // Writes the same JSON, e.g. {"device_id":42}, to the manager string and both files, so
        // any of them can restore the id on the next start.
        try {
            JSONObject old = new JSONObject();
            old.put(DEVICE_ID_KEY, deviceId);
            NorrevoManager.getInstance().putString("key_norrevo_socket_token", old.toString());
            writeFile(getDeviceFilePath(), old.toString());
            writeFile(getDeviceId(), old.toString());
        } catch (Exception e) {
            Log2.error(TAG, e);
        }
    }

    private String getDeviceFilePath() {
        Context context = AppContext.getAppInfo().getContext();
        // The name is the suffix followed directly by the package name's hash code, e.g. hash
        // 12345 gives ".norrevo_device12345"; a negative hash adds a minus sign.
        return getCacheDirPath(context) + File.separator + NorrevoClient.DEVICE_FILE_SUFFIX + context.getPackageName().hashCode();
    }

    private String getCacheDirPath(Context context) {
        File cache;
        // External cache is used when storage is mounted or not removable. If getExternalCacheDir
        // throws, the path is rebuilt under the external root, or under "/sdcard" when even that
        // lookup throws.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            try {
                cache = context.getExternalCacheDir();
            } catch (Throwable e) {
                String rootDir;
                try {
                    rootDir = Environment.getExternalStorageDirectory().toString();
                } catch (Throwable throwable) {
                    Log2.error(TAG, throwable);
                    rootDir = "/sdcard";
                }
                cache = new File(rootDir + "/Android/data/" + context.getPackageName() + "/cache");
            }
        } else {
            cache = context.getCacheDir();
        }
        // Creates the directory so the returned path can be written to.
        if (!cache.exists())
            cache.mkdirs();
        return cache.getAbsolutePath();
    }

    private void readMeta() {
        MessageSpec packet = readPacket();
        // The first packet after opening the socket must have opcode 2 and is cast to MetaPacket.
        // Its value is stored as the heart beat period; anything else, including null, throws and
        // aborts connect.
        if (packet != null && packet.getOpcode() == 2) {
            MetaPacket metaPacket = (MetaPacket) packet;
            Log2.info("readMeta:" + metaPacket.getValue());
            NorrevoManager.getInstance().setLongAndNotify("key_norrevo_heart_beat_period", metaPacket.getValue(), 180);
        } else {
            throw new NorrevoException("read meta error");
        }
    }

    private void readOfflineMessages() {
        Log2.info("readOffline:");
        // Collects every opcode 3 message until the end packet arrives.
        List<MessageInfo> records = new ArrayList<>();
        while (true) {
            MessageSpec packet = readPacket();
            // A null packet means the decoder produced no message, so it is skipped and reading
            // goes on.
            if (packet == null) {
                continue;
            }
            // opcode 1: error packet, error code 1: illegal device id
            if (packet.getOpcode() == 1) {
                ErrorPacket errorPacket = (ErrorPacket) packet;
                // Other error codes are ignored. Code 1 clears the stored id so the next connect
                // fetches a fresh one.
                if (errorPacket.getErrorCode() == 1) {
                    resetDeviceId();
                    throw new NorrevoException("device id illegal");
                }
            }
            // opcode 3: offline message
            if (packet.getOpcode() == 3) {
                MessagePacket messagePacket = (MessagePacket) packet;
                MessageInfo message = messagePacket.getMessage();
                records.add(message);
            }

            // opcode 4: end of offline messages
            if (packet.getOpcode() == 4) {
                List<MessageInfo> msgList = null;
                if (!records.isEmpty()) {
                    // Acknowledges every received message, even ones recordMessage later rejects.
                    // The ack is posted to the handler rather than written inline.
                    sendRecords(records);
                    List<MessageInfo> toSend = new ArrayList<>();
                    for (MessageInfo msg : records) {
                        // Only messages for which recordMessage returns true reach listeners;
                        // onMessages is not called when none pass.
                        if (MessageHistory.getInstance().recordMessage(msg)) {
                            toSend.add(msg);
                        }
                    }

                    if (!toSend.isEmpty()) {
                        msgList = toSend;
                    }
                    if (msgList != null) {
                        for (MessageListener listener : listeners) {
                            listener.onMessages(msgList);
                        }
                    }
                }
                // onStop runs on every end packet, even when no messages arrived.
                for (MessageListener listener : listeners) {
                    listener.onStop();
                }
                break;
            }
        }
    }

    public static String getTag() {
        return TAG;
    }

    private void sendRecords(List<MessageInfo> records) {
        // Three parallel arrays share the index of records, and their length is also sent as the
        // count.
        long[] jobIds = new long[records.size()];
        long[] ids = new long[records.size()];
        String[] tags = new String[records.size()];
        for (int i = 0; i < records.size(); i++) {
            MessageInfo info = records.get(i);
            jobIds[i] = info.getJobId();
            ids[i] = info.getId();
            tags[i] = info.getTag();
        }

        MessageAckMessage ackMessage = new MessageAckMessage(
                NorrevoClient.PRODUCT_ID,
                records.size(),
                jobIds, ids, tags);
        postMessage(ackMessage);
    }

    public static String getDeviceId() {
        return AppContext.getAppInfo().getDeviceId();
    }

    private String fetchRouteAddress() {
        // Expects JSON with "ok" and an "addr" in host:port form. A false "ok" throws with the
        // server's "reason" text.
        HttpRequest httpRequest = HttpRequest.get(buildUrl("/api/route/hash"));
        JSONObject json = httpRequest.addQueryParam("did", getDeviceIdString())
                .addQueryParam("pid", PRODUCT_ID)
                .execute();
        Log2.info("getRoute:" + json);
        if (json.optBoolean("ok")) {
            return json.optString("addr");
        } else {
            throw new NorrevoException(String.format("get route error: %s", json.optString("reason")));
        }
    }

    private long fetchDeviceId() {
        JSONObject json = HttpRequest.get(buildUrl("/api/id/device"))
                .execute();
        // Returns 0 when the key is absent; connect would then persist 0 and still use it.
        return json.optLong(DEVICE_ID_KEY);
    }

    /**
     * Must follow readMeta and precede readOfflineMessages, matching the order the server replies
     * in.
     */
    private void authorize() {
        Log2.info("authorize deviceId:" + deviceId);
        AuthMessage authMessage = new AuthMessage(
                NorrevoClient.PROTOCOL_VERSION,
                PRODUCT_ID,
                deviceId,
                AppContext.getAppInfo().getChannelId(),
                AppContext.getAppInfo().getUserId(),
                DEVICE_MODEL);
        sendMessage(authMessage);
    }

    public void sendMessage(MessageWriter message) {
        if (!isSocketConnected()) {
            throw new NorrevoException("socket is not connected when write");
        }

        // Frame layout: a two-byte length placeholder, the type byte, the opcode byte, then the
        // body, all within 65536 bytes. For a 10-byte body the position ends at 14 and the prefix
        // becomes 12.
        ByteBuffer buffer = ByteBuffer.allocate(0x10000);
        buffer.putShort((short) 0);
        buffer.put(message.type());
        buffer.put(message.getOpcode());
        message.setBuffer(buffer);
        message.write();
        // length prefix excludes the two length bytes
        buffer.putShort(0, (short) (buffer.position() - 2));
        buffer.flip();
        try {
            // A channel from SocketChannel.open is blocking, so this call writes all remaining
            // bytes or throws.
            channel.write(buffer);
            Log2.debug("write success " + this + " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
        } catch (IOException e) {
            throw new NorrevoException("write socket error");
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void postMessage(final MessageWriter message) {
        // sendMessage runs on the handler's thread, so connect must have set handler first. On
        // failure the error is logged and onSendDataError is posted as a separate task.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    sendMessage(message);
                } catch (Exception e) {
                    Log2.error(NorrevoClient.getTag(), e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SocketThreadManager.getInstance().onSendDataError();
                        }
                    });
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        closeSocket();
    }

    public void connect(Handler handler) {
        this.handler = handler;
        try {
            // Failures anywhere below, runtime ones included, are wrapped into NorrevoException
            // with the original text, leaving connected false.
            connected = false;
            if (deviceId == 0) {
                // A new id is fetched only when none is known; it is then stored and handed to
                // NorrevoPushAgent as its cid.
                deviceId = fetchDeviceId();
                persistDeviceId();
                NorrevoPushAgent.getInstance().setCid(getDeviceIdString());
            }

            String route = fetchRouteAddress();
            // A route of "h:9000" gives host "h" and port 9000.
            String[] segments = route.split(":");
            channel = SocketChannel.open(new InetSocketAddress(segments[0], Integer.parseInt(segments[1])));
            readMeta();
            authorize();
            readOfflineMessages();
            connected = true;
        } catch (Throwable e) {
            throw new NorrevoException("connect to comet error " + e);
        }
    }

    private String buildUrl(String path) {
        // Plain HTTP on HOST and PORT, with the path appended directly, e.g. "/api/id/device".
        return String.format("http://%s:%s%s", HOST, PORT, path);
    }

    public String getDeviceIdString() {
        return deviceId > 0L ? String.valueOf(deviceId) : "";
    }

    public void resetDeviceId() {
        // Stores {"device_id":0} everywhere, so a later load also yields zero and connect fetches
        // a new id.
        deviceId = 0;
        persistDeviceId();
    }

    /**
     * 关闭socket
     */
    public void closeSocket() {
        // Also saves MessageHistory; any error from closing or saving is only logged.
        try {
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
            MessageHistory.getInstance().save();
        } catch (Throwable e) {
            Log2.error(TAG, e);
        }
    }


    public MessageReader readPacket() {
        ByteBuffer header = ByteBuffer.allocate(2);
        try {
            // Loops because a read may return fewer bytes than asked; a negative result means end
            // of stream.
            while (header.position() < 2) {
                int r = channel.read(header);
                if (r < 0)
                    throw new NorrevoException("socket closed when reading");
            }
        } catch (Throwable e) {
            throw new NorrevoException("read socket error");
        }
        try {
            header.flip();
            // Masking makes the length unsigned: a short of -1 becomes 65535.
            int length = header.getShort() & 0x0000FFFF;
            ByteBuffer body = ByteBuffer.allocate(length);
            // The body buffer is exactly length bytes, so the next read starts at the following
            // frame.
            while (body.position() < length) {
                int r = channel.read(body);
                if (r < 0)
                    throw new NorrevoException("socket closed when reading");
            }
            body.flip();
            // Decodes the body and parses it with read(); returns null when the decoder gives no
            // message.
            MessageReader message = MessageDecoder.decode(body);
            if (message != null) {
                message.read();
            }
            return message;
        } catch (Throwable e) {
            // Any failure, including the "socket closed" case, surfaces as this single message.
            throw new NorrevoException("read socket error");
        }
    }

    /**
     * Acknowledges one message through the same posted path used for offline messages.
     */
    public void sendOne(MessageInfo messageInfo) {
        List<MessageInfo> records = new ArrayList<>();
        records.add(messageInfo);
        sendRecords(records);
    }

    public boolean isSocketConnected() {
        return channel != null && channel.isConnected();
    }

    public void addListener(MessageListener listener) {
        // Does not check for duplicates, so a listener added twice is notified twice.
        listeners.add(listener);
    }
}
