package zalverel.upload;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an event cache file that EventQueue wrote masked (when UploadConfig.uploadEnabled is
 * off): every byte was XORed with MASK, and is unmasked here. encode does the masking.
 */
public class DecryptInputStream extends FilterInputStream {

    public static final int MASK = 0x5A;

    public DecryptInputStream(InputStream in) {
        super(in);
    }

    /** Masks (or unmasks) the bytes in place and returns them. */
    public static byte[] encode(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ MASK);
        }
        return data;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        return b == -1 ? -1 : (b ^ MASK) & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        for (int i = offset; i < offset + n; i++) {
            buffer[i] = (byte) (buffer[i] ^ MASK);
        }
        return n;
    }
}
