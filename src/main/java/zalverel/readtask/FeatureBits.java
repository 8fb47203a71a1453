/*
 * Holds a dated array of 64-bit flag words with bounds-checked access, so that single bits can be
 * turned on by a 1-based position. Each word is one entry of the fixed-size array that the
 * constructor allocates.
 */
package zalverel.readtask;

import java.util.Date;

public class FeatureBits extends DatedItem {
    public long[] features;

    public FeatureBits(Date date, int featureCount) {
        super(date);
        features = new long[featureCount];
    }

    public int getFeatureCount() {
        // A null array counts as zero words, so every accessor below then throws instead of
        // dereferencing null.
        return features == null ? 0 : features.length;
    }

    public long getFeature(int index) throws IndexOutOfBoundsException {
        // Only the upper bound is checked here; the array access itself still rejects negative
        // indexes.
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }

        return features[index];
    }

    public void setFeature(int index, long value) throws IndexOutOfBoundsException {
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }

        features[index] = value;
    }

    /**
     * @param index    表示第几个feature，0代表第一个
     * @param bitIndex 表示第n位，从1开始
     * @throws IndexOutOfBoundsException
     * @throws IllegalArgumentException
     */
    public void setFeatureBit(int index, int bitIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }
        if (bitIndex > 64 || bitIndex < 1) {
            throw new IllegalArgumentException("FeatureBit Error");
        }

        // Bits are 1-based, so bitIndex 1 sets the lowest bit; bitIndex 9 ORs 1L << 8 = 256 into
        // the word. Bits that are already set stay set.
        features[index] = features[index] | (1L << (bitIndex - 1));
    }
}
