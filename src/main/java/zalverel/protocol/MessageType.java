/*
 * Message type byte codes, equal to those in ExtendedMessageType except that TAG_LIST_RESPONSE is
 * absent.
 */
package zalverel.protocol;

public class MessageType {
    public static final byte AUTH = 1;
    public static final byte HEARTBEAT = 0;
    public static final byte MESSAGE_ACK = 2;
    public static final byte HTTP_PROXY_REQUEST = 4;
    public static final byte GET_TAG_LIST = 3;
    public static final byte SAVE_ALIAS = 5;
    public static final byte LEGACY_AUTH = 1;
}
