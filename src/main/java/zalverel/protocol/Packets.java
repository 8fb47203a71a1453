package zalverel.protocol;

import zalverel.push3.HttpConfig;
import zalverel.push3.MessageInfo;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The packets the push server sends, as MessageDecoder builds them from a frame's body: all of
 * type AUTH, told apart by opcode (0 to 6). read() takes the payload in the same forms the
 * writers in Messages use: multi-byte numbers big-endian, strings and byte arrays with a 2-byte
 * length, counts as one byte.
 */
public class Packets {

    abstract static class Packet extends MessageReader {
        private final byte opcode;
        private final String name;

        Packet(ByteBuffer buffer, byte opcode, String name) {
            super(buffer);
            this.opcode = opcode;
            this.name = name;
        }

        @Override
        public byte type() {
            return ExtendedMessageType.AUTH;
        }

        @Override
        public byte getOpcode() {
            return opcode;
        }

        @Override
        public String name() {
            return name;
        }
    }

    /** 0: the server accepted the last request; no payload. */
    public static class OkPacket extends Packet {
        public OkPacket(ByteBuffer buffer) {
            super(buffer, (byte) 0, "ok");
        }

        @Override
        public void read() {
        }
    }

    /** 1: an error code (one byte; 1 means the device id is not accepted) and its text. */
    public static class ErrorPacket extends Packet {
        public int errorCode;
        public String message;

        public ErrorPacket(ByteBuffer buffer) {
            super(buffer, (byte) 1, "error");
        }

        @Override
        public void read() {
            errorCode = readUnsignedByte();
            message = buffer.hasRemaining() ? readString() : "";
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getMessage() {
            return message;
        }
    }

    /** 2: the session's settings after auth; the value is the heartbeat period in seconds. */
    public static class MetaPacket extends Packet {
        public long value;

        public MetaPacket(ByteBuffer buffer) {
            super(buffer, (byte) 2, "meta");
        }

        @Override
        public void read() {
            value = readLong();
        }

        public long getValue() {
            return value;
        }
    }

    /** 3: one pushed message. */
    public static class MessagePacket extends Packet {
        public MessageInfo message;

        public MessagePacket(ByteBuffer buffer) {
            super(buffer, (byte) 3, "message");
        }

        @Override
        public void read() {
            message = new MessageInfo();
            message.readFromStream(this);
        }

        public MessageInfo getMessage() {
            return message;
        }
    }

    /** 4: the end of the messages kept while the device was offline; no payload. */
    public static class OnlinePacket extends Packet {
        public OnlinePacket(ByteBuffer buffer) {
            super(buffer, (byte) 4, "online");
        }

        @Override
        public void read() {
        }
    }

    /** 5: the tags the device is subscribed to: a count, then the tags. */
    public static class TagList extends Packet {
        public final Set<String> tags = new LinkedHashSet<>();

        public TagList(ByteBuffer buffer) {
            super(buffer, (byte) 5, "tag_list");
        }

        @Override
        public void read() {
            int count = readUnsignedByte();
            for (int i = 0; i < count; i++) {
                tags.add(readString());
            }
        }

        public Set<String> getTags() {
            return tags;
        }
    }

    /**
     * 6: the answer to an HttpProxyRequestMessage: the request's id (its timestamp), the HTTP
     * status and the body.
     */
    public static class HttpProxyResponse extends Packet {
        public long timestamp;
        public short statusCode;
        public String body;

        public HttpProxyResponse(ByteBuffer buffer) {
            super(buffer, (byte) 6, "http_proxy_response");
        }

        @Override
        public void read() {
            timestamp = readLong();
            statusCode = readShort();
            body = new String(readBytes(), HttpConfig.CHARSET);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public short getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }
}
