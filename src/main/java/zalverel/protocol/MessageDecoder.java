/*
 * Turns an incoming buffer into a packet reader by reading a type byte and then an opcode byte
 * from the buffer's current position. Only type 1 (AUTH) is recognized. Its opcodes 0 through 6
 * map to the packet classes in Packets, and each class is built on the rest of the buffer. Any
 * other type or opcode yields null after both bytes have already been consumed.
 */
package zalverel.protocol;

import java.nio.ByteBuffer;

/**
 * 消息解码器
 */
public class MessageDecoder {

    /**
     * decode
     */
    public static MessageReader decode(ByteBuffer buffer) {

        byte messageType = buffer.get();
        byte messageOpcode = buffer.get();

        switch (messageType) {
            case ExtendedMessageType.AUTH:
                return decodeAuthMessageType(messageOpcode, buffer);
            default:
                return null;
        }

    }

    /**
     * auth
     */
    private static MessageReader decodeAuthMessageType(byte messageOpcode, ByteBuffer buffer) {
        switch (messageOpcode) {
            case 0:
                return new Packets.OkPacket(buffer);
            case 1:
                return new Packets.ErrorPacket(buffer);
            case 2:
                return new Packets.MetaPacket(buffer);
            case 3:
                return new Packets.MessagePacket(buffer);
            case 4:
                return new Packets.OnlinePacket(buffer);
            case 5:
                return new Packets.TagList(buffer);
            case 6:
                return new Packets.HttpProxyResponse(buffer);
            default:
                return null;
        }
    }
}
