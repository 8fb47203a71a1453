/*
 * Byte codes stored in MessageInfo.type; 127 is the largest value a Java byte can hold.
 */
package zalverel.push3;

public class MessageType {

    public static final byte TYPE_NONE      = 0;
    public static final byte TYPE_FIRST     = 1;
    public static final byte TYPE_LINK      = 2;
    public static final byte TYPE_BROADCAST = 127;
}
