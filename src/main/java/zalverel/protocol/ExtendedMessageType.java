/*
 * Byte codes for the push protocol's message types. AUTH and LEGACY_AUTH share the value 1, and
 * TAG_LIST_RESPONSE adds 6 to the set found in MessageType.
 */
package zalverel.protocol;

public class ExtendedMessageType {
    public static final byte AUTH = 1;
    public static final byte HEARTBEAT = 0;
    public static final byte MESSAGE_ACK = 2;
    public static final byte HTTP_PROXY_REQUEST = 4;
    public static final byte GET_TAG_LIST = 3;
    public static final byte SAVE_ALIAS = 5;
    public static final byte LEGACY_AUTH = 1;
    public static final byte TAG_LIST_RESPONSE = 6;
}
