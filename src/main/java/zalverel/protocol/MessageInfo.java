/*
 * Identifies an outgoing message by its type byte, its opcode byte and a readable name;
 * MessageWriter implements it.
 */
package zalverel.protocol;

public interface MessageInfo {
    byte type();

    byte getOpcode();

    String name();
}
