/*
 * Defines the outgoing protocol messages. Every class reports type 1 (AUTH) and is told apart by
 * opcode: 1 auth, 0 heartbeat, 2 message ack, 4 HTTP proxy request, 3 get tag list and 5 save
 * alias. write() appends the fields in a fixed wire order through the MessageWriter helpers, so
 * the buffer must be set first. Heartbeat and get-tag-list write no body bytes.
 */
package zalverel.protocol;

import zalverel.http.AsyncRequest;

import java.util.List;
import java.util.Map;

public class Messages {

    /**
     * auth
     */
    public static class AuthMessage extends MessageWriter {
        public int version;
        public String userId;
        public long timestamp;
        public String nonce;
        public String signature;
        public String deviceId;

        public AuthMessage(int version, String userId, long timestamp, String nonce, String signature, String deviceId) {
            this.version = version;
            this.userId = userId;
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.signature = signature;
            this.deviceId = deviceId;
        }

        @Override
        public byte type() {
            return ExtendedMessageType.AUTH;
        }

        @Override
        public byte getOpcode() {
            // The auth opcode is also 1, the same value as its type.
            return ExtendedMessageType.AUTH;
        }

        @Override
        public String name() {
            return "auth";
        }

        @Override
        public void write() {
            // The wire order differs from the constructor order: version byte, 8-byte timestamp,
            // then userId, nonce, signature and deviceId as length-prefixed strings. The version
            // is cut to one byte, so 300, for example, goes out as 44.
            writeByte((byte) version);
            writeLong(timestamp);
            writeString(userId);
            writeString(nonce);
            writeString(signature);
            writeString(deviceId);
        }

    }

    /**
     * heartbeat
     */
    public static class HeartbeatMessage extends MessageWriter {
        @Override
        public byte type() {
            return ExtendedMessageType.AUTH;
        }

        @Override
        public byte getOpcode() {
            return ExtendedMessageType.HEARTBEAT;
        }

        @Override
        public String name() {
            return "heartbeat";
        }

        @Override
        public void write() {
        }

    }

    /**
     * message ack
     */
    public static class MessageAckMessage extends MessageWriter {
        public String messageId;
        public int count;
        public long[] ackSeqs;
        public long[] ackTimes;
        public String[] ackTags;

        public MessageAckMessage(String messageId, int count, long[] ackSeqs, long[] ackTimes, String[] ackTags) {
            this.messageId = messageId;
            this.count = count;
            this.ackSeqs = ackSeqs;
            this.ackTimes = ackTimes;
            this.ackTags = ackTags;
        }

        @Override
        public byte type() {
            return ExtendedMessageType.AUTH;
        }

        @Override
        public byte getOpcode() {
            return ExtendedMessageType.MESSAGE_ACK;
        }

        @Override
        public String name() {
            return "message_ack";
        }

        @Override
        public void write() {
            writeString(messageId);
            // count is sent as one byte, so only its low 8 bits reach the receiver. Each array
            // must hold at least count entries, or indexing throws ArrayIndexOutOfBoundsException.
            writeByte((byte) count);

            for (int i = 0; i < count; i++) {
                // Each entry is an 8-byte sequence, an 8-byte time and then the tag string. With
                // count 2, for example, two such entries follow the message id and the count byte.
                writeLong(ackSeqs[i]);
                writeLong(ackTimes[i]);
                writeString(ackTags[i]);
            }
        }

        public String getMessageId() {
            return messageId;
        }

        public int getCount() {
            return count;
        }

        public long[] getAckSeqs() {
            return ackSeqs;
        }

        public long[] getAckTimes() {
            return ackTimes;
        }

        public String[] getAckTags() {
            return ackTags;
        }
    }

    /**
     * http proxy request
     */
    public static class HttpProxyRequestMessage extends MessageWriter {
        public AsyncRequest request;

        public HttpProxyRequestMessage(AsyncRequest request) {
            this.request = request;
        }

        @Override
        public byte type() {
            return ExtendedMessageType.AUTH;
        }

        @Override
        public byte getOpcode() {
            return ExtendedMessageType.HTTP_PROXY_REQUEST;
        }

        @Override
        public String name() {
            return "http_proxy_request";
        }

        /**
         * Counts values, not keys, so {a=[1,2], b=[3]} gives 3. It is used for query parameters
         * and form data, which are written as one pair per value.
         */
        private int countHeaders(Map<String, List<String>> headers) {
            int cnt = 0;
            for (List<String> v : headers.values()) {
                cnt += v.size();
            }
            return cnt;
        }

        @Override
        public void write() {
            // Wire order: 8-byte timeout, method, tag and url, then three sections (headers, query
            // parameters, form data), each a count byte followed by key/value string pairs.
            writeLong(request.getTimeout());
            writeString(request.getMethod());
            writeString(request.getTag());
            writeString(request.getUrl());
            // Headers hold one value per key, so their count is the map size.
            writeByte((byte) request.getHeaders().size());

            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                writeString(entry.getKey());
                writeString(entry.getValue());
            }

            // Each section count is a single byte, so the receiver gets its low 8 bits.
            writeByte((byte) countHeaders(request.getQueryParams()));

            for (Map.Entry<String, List<String>> entry : request.getQueryParams().entrySet()) {
                String key = entry.getKey();

                // Each value repeats its key, which matches the count from countHeaders: {a=[1,2]}
                // writes a,1 and then a,2.
                for (String value : entry.getValue()) {
                    writeString(key);
                    writeString(value);
                }

            }

            writeByte((byte) countHeaders(request.getFormData()));

            for (Map.Entry<String, List<String>> entry : request.getFormData().entrySet()) {
                String key = entry.getKey();

                for (String value : entry.getValue()) {
                    writeString(key);
                    writeString(value);
                }

            }

        }
    }

    /**
     * get tag list
     */
    public static class GetTagListMessage extends MessageWriter {
        @Override
        public byte type() {
            return ExtendedMessageType.AUTH;
        }

        @Override
        public byte getOpcode() {
            return ExtendedMessageType.GET_TAG_LIST;
        }

        @Override
        public String name() {
            return "get_tag_list";
        }

        @Override
        public void write() {
        }
    }

    /**
     * save alias
     */
    public static class SaveAliasMessage extends MessageWriter {
        public String alias;

        public SaveAliasMessage(String alias) {
            this.alias = alias;
        }

        @Override
        public byte type() {
            return ExtendedMessageType.AUTH;
        }

        @Override
        public byte getOpcode() {
            return ExtendedMessageType.SAVE_ALIAS;
        }

        @Override
        public String name() {
            return "save_alias";
        }

        @Override
        public void write() {
            // The whole body is the alias as one length-prefixed string.
            writeString(alias);
        }

    }
}
