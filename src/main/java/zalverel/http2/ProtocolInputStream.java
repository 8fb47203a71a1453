/*
 * Wraps a stream whose data may start with the 8-byte header that ChunkCodec writes. The first
 * read checks for the marker byte 1 and consumes the other seven header bytes. It takes the key
 * from bytes 4-7 when flag bit 2 is set and notes flag bit 4 as scrambled. Later reads unscramble
 * the payload with ChunkCodec and carry the advanced key across calls, so single-byte and bulk
 * reads share headerRead and scrambleKey. Data without the marker passes through.
 */
package zalverel.http2;

import java.io.IOException;
import java.io.InputStream;

public class ProtocolInputStream extends InputStream {
    public byte[] singleByte = new byte[1];

    public int scrambleKey;
    public boolean headerRead;
    public byte[] headerBuf = new byte[8];
    public boolean passThrough;
    public boolean scrambled;
    public InputStream source;
    public int lastByte;

    public ProtocolInputStream(InputStream source) {
        this.source = source;
    }

    private int readHeader(InputStream reader) throws IOException {
        // headerBuf[0] stays unused because the marker byte was already consumed. The header must
        // arrive in a single read of exactly seven bytes, or an IOException is thrown.
        if (reader.read(headerBuf, 1, 7) != 7) {
            throw new IOException("protocol");
        } else {
            short flags = ChunkCodec.readShort(headerBuf, 2);
            // Without flag bit 2 the key stays 0, which turns off unscrambling in both read
            // methods.
            int result = 0;
            if ((flags & 2) == 2) {
                result = ChunkCodec.readInt(headerBuf, 4);
            }

            if ((flags & 4) == 4) {
                this.scrambled = true;
            }

            return result;
        }
    }

    public void enablePassThrough() {
        this.passThrough = true;
    }

    @Override
    public int read() throws IOException {
        lastByte = source.read();
        if (this.lastByte == -1) {
            return -1;
        }

        // a leading byte of 1 marks an 8-byte protocol header
        if (!headerRead) {
            this.headerRead = true;
            if (lastByte == 1) {
                scrambleKey = readHeader(source);
                // Reading the next byte keeps the marker and header out of the returned data.
                lastByte = source.read();
            }
        }

        // The single-byte path unscrambles whenever a key is present, unless pass-through was
        // enabled and the header did not set the scrambled flag.
        if (!passThrough || scrambled) {
            if (this.scrambleKey != 0) {
                singleByte[0] = (byte) lastByte;
                scrambleKey = ChunkCodec.unscramble(singleByte, 0, 1, scrambleKey);
                lastByte = singleByte[0] & 0xff;
            }
            return lastByte;
        } else {
            return this.lastByte;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // a leading byte of 1 marks an 8-byte protocol header
        if (!headerRead && length > 0) {
            this.headerRead = true;
            int first = source.read();
            if (first == -1) {
                return -1;
            }
            // Without the marker, only that first byte is returned as a one-byte read; later calls
            // read the source directly.
            if (first != 1) {
                buffer[offset] = (byte) first;
                return 1;
            }
            scrambleKey = readHeader(source);
        }
        int bytesRead = this.source.read(buffer, offset, length);
        // Unlike read(), the bulk path unscrambles only when the header set the scrambled flag.
        if (scrambleKey != 0 && bytesRead > 0 && scrambled) {
            scrambleKey = ChunkCodec.unscramble(buffer, offset, bytesRead, scrambleKey);
        }
        return bytesRead;
    }

}
