/*
 * Decodes eight bar and space widths into a value from RssTables.PATTERNS. decode first resamples
 * the raw widths into 17 modules and accepts an exact table match. Failing that, it falls back to
 * the table entry whose precomputed width proportions lie closest by squared error. The static
 * block fills patternWeights once, and findNearestPattern reads it.
 */
package zalverel.barcode;

import zalverel.symbols.RssTables;
import zalverel.math.MathUtil;

public final class RssPatternDecoder {
    /**
     * Row i holds the eight run widths of PATTERNS[i] divided by 17, in run order.
     */
    public static final float[][] patternWeights = new float[RssTables.PATTERNS.length][8];

    // Expands every pattern's bits into eight run widths, each as a fraction of the 17 modules.
    static {
        for (int i = 0; i < RssTables.PATTERNS.length; i++) {
            int pattern = RssTables.PATTERNS[i];
            // Bits are read from the least significant end, so the last run is found first and
            // stored at index 8 - j - 1.
            boolean color = (pattern & 0x01) == 0;
            for (int j = 0; j < 8; j++) {
                float sum = 0;
                while ((pattern & 0x01) == (color ? 0 : 1)) {
                    sum++;
                    pattern >>= 1;
                }
                patternWeights[i][8 - j - 1] = sum / 17;
                color = !color;
            }
        }
    }

    public static int checkedValue(final int[] counts) {
        int pattern  = packBits(counts);
        // A packed value not found in the table is reported as -1.
        if (RssTables.indexOf(pattern) == -1) {
            return -1;
        }
        return pattern;
    }

    /**
     * Each width adds that many bits, 1 for even-indexed bars and 0 for odd-indexed spaces; e.g.
     * {2, 1} packs to binary 110, which is 6.
     */
    public static int packBits(final int[] barWidths) {
        long pattern = 0;
        for (int i = 0; i < barWidths.length; i++) {
            for (int j = 0; j < barWidths[i]; j++) {
                int one = i % 2 == 0 ? 1 : 0;
                pattern = pattern << 1;
                pattern |= one;
            }
        }
        return (int) pattern;
    }

    public static int findNearestPattern(final int[] counts) {
        int count = MathUtil.sum(counts);
        final float[] normalized = new float[8];
        float emin = Float.MAX_VALUE;
        int patternIndex = -1;
        // With a total of 0 or 1, normalized stays all zeros and every pattern is compared against
        // zero widths.
        if (count > 1) {
            for (int i = 0; i < normalized.length; i++) {
                normalized[i] = (float)counts[i] / (float)count;
            }
        }
        for (int i = 0; i < patternWeights.length; i++) {
            float[] rswPattern = patternWeights[i];
            float error = 0;
            for (int j = 0; j < rswPattern.length; j++) {
                float difference = rswPattern[j] - normalized[j];
                error += difference * difference;
                // The error only grows, so once it reaches the best so far this pattern cannot
                // win.
                if (error >= emin) {
                    break;
                }
            }
            if (error < emin) {
                emin = error;
                // Stores the table's pattern value itself, not the row index i.
                patternIndex = RssTables.PATTERNS[i];
            }
        }
        return patternIndex;
    }

    public static int decode(int[] counts) {
        // The exact check uses the resampled counts, while the fallback compares the raw counts.
        int pattern = checkedValue(toEightCounts(counts));
        if (pattern != -1) {
            return pattern;
        }
        return findNearestPattern(counts);
    }

    // Samples the bar widths at the centre of each of the 17 modules.
    public static int[] toEightCounts(int[] rawCounts) {
        float count = MathUtil.sum(rawCounts);
        int[] counts = new int[8];
        int i = 0;
        int pos = 0;
        for (int value = 0; value < 17; value++) {
            // The centre of module value lies at count/34 + value*count/17. When the current run
            // ends at or before that centre, the next run is entered. At most one run is skipped
            // per module.
            if (rawCounts[pos] + i <= count / 34.0f + ((float) value) * count / 17.0f) {
                i += rawCounts[pos];
                pos++;
            }
            counts[pos]++;
        }
        return counts;
    }
}
