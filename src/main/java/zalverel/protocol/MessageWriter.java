/*
 * Base for outgoing messages. A caller sets the target buffer with setBuffer, and then write()
 * lets the subclass append its fields through these helpers, each of which advances the buffer
 * position.
 */
package zalverel.protocol;

import zalverel.push3.HttpConfig;

import java.nio.ByteBuffer;

public abstract class MessageWriter implements MessageInfo {
    public ByteBuffer buffer;
    public abstract void write();

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void writeByte(byte val) {
        buffer.put(val);
    }

    public void writeInt(int value) {
        buffer.putInt(value);
    }

    public void writeLong(long value) {
        buffer.putLong(value);
    }

    public void writeShort(short value) {
        buffer.putShort(value);
    }

    public void writeBoolean(boolean value) {
        // Booleans go out as 1 or 0, which readBoolean reads back as true and false.
        buffer.put((byte) (value ? 1 : 0));
    }

    public void writeString(String value) {
        writeBytes(value.getBytes(HttpConfig.CHARSET));
    }

    public void writeBytes(byte[] values) {
        // Writes the same 2-byte length prefix that MessageReader.readBytes and readString expect;
        // an empty array writes only the two zero bytes.
        buffer.putShort((short) values.length);

        if (values.length > 0) {
            buffer.put(values);
        }
    }

    public void writeVarLong(long value) {
        VarInt.writeVarLong(buffer, value);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }


}
