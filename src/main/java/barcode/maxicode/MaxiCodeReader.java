/*
 * Decodes a MaxiCode symbol's bit matrix. BitMatrixParser reads the codewords, correctErrors
 * repairs them in place with a Reed-Solomon decoder over the MaxiCode 64-element field, and the
 * data codewords then go to DecodedBitStreamParser. The primary block (codewords 0–19: 10 data
 * plus 10 error-correction) is corrected first, because the mode in the low 4 bits of codeword 0
 * decides how the rest is split. The secondary block starting at codeword 20 is then corrected as
 * two interleaved halves.
 */
package barcode.maxicode;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import zalverel.common.BitMatrix;
import zalverel.common.DecoderResult;
import zalverel.reedsolomon.GenericGF;
import zalverel.reedsolomon.ReedSolomonDecoder;

import java.util.Map;

/**
 * Decodes the bit matrix of a MaxiCode symbol, correcting errors before parsing the data.
 */
public final class MaxiCodeReader {
    
    /**
     * Picks positions in correctErrors through i % 2 == mode - 1: BOTH takes every codeword, EVEN
     * takes offsets 0, 2, 4 and so on, and ODD takes offsets 1, 3, 5 and so on.
     */
    public static final int BOTH_PARITY = 0;
    public static final int EVEN_PARITY = 1;
    public static final int ODD_PARITY = 2;
    
    public final ReedSolomonDecoder rsDecoder;
    
    public MaxiCodeReader() {
        rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
    }
    
    public DecoderResult decode(BitMatrix image) throws ChecksumException, FormatException {
        return decode(image, null);
    }
    
    public DecoderResult decode(BitMatrix image, Map<DecodeHintType,?> hints)
            throws FormatException, ChecksumException {
        BitMatrixParser parser = new BitMatrixParser(image);
        byte[] codewords = parser.readCodewords();
        
        // Error correction
        correctErrors(codewords, 0, 10, 10, BOTH_PARITY);
        
        int mode = codewords[0] & 0x0F;
        byte[] datawords;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                correctErrors(codewords, 20, 84, 40, EVEN_PARITY);
                correctErrors(codewords, 20, 84, 40, ODD_PARITY);
                datawords = new byte[78+16]; // 94
                break;
            case 5:
                correctErrors(codewords, 20, 68, 56, EVEN_PARITY);
                correctErrors(codewords, 20, 68, 56, ODD_PARITY);
                datawords = new byte[68+10]; // 78 
                break;
            default:
                throw FormatException.getFormatInstance();
        }
        
        System.arraycopy(codewords, 0, datawords, 0, 10);
        // Skips the primary error-correction codewords 10–19, so the secondary data lands right
        // after the 10 primary data words; for example, mode 5 copies 68 bytes into offsets 10–77.
        System.arraycopy(codewords, 20, datawords, 10, datawords.length-10);
        
        return DecodedBitStreamParser.decode(datawords, mode);
    }

    private void correctErrors(byte[] codewordBytes, int start, int dataCodewords, int ecCodewords, int mode) throws ChecksumException {
        int codewords = dataCodewords + ecCodewords;
        
        // in EVEN or ODD mode only half the codewords
        int divisor = mode == BOTH_PARITY ? 1 : 2;
        
        // Example: mode 2 has start 20 and 84 + 40 = 124 codewords, so each parity half holds 62
        // values, 20 of them error-correction symbols.
        int[] codewordsInts = new int[codewords/divisor];
        for (int i = 0; i < codewords; i++) {
            if (mode == BOTH_PARITY || i % 2 == (mode-1)) {
                codewordsInts[i/divisor] = codewordBytes[i+start] & 0xFF;
            }
        }
        try {
            // A failed correction is rethrown as ChecksumException, so callers see one checksum
            // error type.
            rsDecoder.decode(codewordsInts, ecCodewords/divisor);
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }
        // Copy back into array of bytes -- only need to worry about the bytes that were data
        // We don't care about errors in the error-correction codewords
        for (int i = 0; i < dataCodewords; i++) {
            if (mode == BOTH_PARITY || i % 2 == (mode-1)) {
                codewordBytes[i+start] = (byte) codewordsInts[i/divisor];
            }
        }
    }
  
}
