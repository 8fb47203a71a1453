/*
 * Base for incoming packets. Each subclass reads its fields in read() from the buffer it was built
 * on, using these helpers, which consume bytes from the buffer's current position.
 */
package zalverel.protocol;

import zalverel.push3.HttpConfig;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class MessageReader implements MessageSpec {
    public ByteBuffer buffer;

    public MessageReader(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public abstract void read();

    /**
     * Defaults to true; subclasses can override it.
     */
    public boolean isFinished() {
        return true;
    }

    public byte readByte() {
        return buffer.get();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readUnsignedInt() {
        // Masks off sign extension, so bytes FF FF FF FF give 4294967295 instead of -1.
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public short readUnsignedByte() {
        return (short) (buffer.get() & 0xFF);
    }

    public long readLong() {
        return buffer.getLong();
    }

    public short readShort() {
        return buffer.getShort();
    }

    public long readVarLongValue() {
        return VarInt.readVarLong(buffer);
    }

    public boolean readBoolean() {
        // The byte is signed, so only 1 through 127 read as true; 0 and 0x80 through 0xFF read as
        // false.
        return (buffer.get() > 0);
    }

    public int readStringLength() {
        // Strings and byte arrays carry a 2-byte unsigned length from 0 to 65535.
        return buffer.getShort() & 0xFFFF;
    }

    public String readString() {
        // Unlike readBytes, this does not check the length first: a short buffer makes buffer.get
        // throw BufferUnderflowException after the array has been allocated.
        byte[] bytes = new byte[readStringLength()];
        buffer.get(bytes);

        return new String(bytes, HttpConfig.CHARSET);
    }

    public byte[] readBytes() {
        int length = readShort() & 0xFFFF;
        // The remaining bytes are checked before allocating, so a bad length fails without
        // allocating an array.
        if (length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] rtn = new byte[length];

        buffer.get(rtn);

        return rtn;
    }

}
