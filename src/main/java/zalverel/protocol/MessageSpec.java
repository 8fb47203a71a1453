/*
 * Declares the same three identifiers as MessageInfo; MessageReader implements it for incoming
 * packets.
 */
package zalverel.protocol;

public interface MessageSpec {
    byte getOpcode();

    byte type();

    String name();
}
