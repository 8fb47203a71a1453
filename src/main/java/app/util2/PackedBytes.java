/*
 * Packs eight 8-bit values into one long, byte index n occupying bits 8n to 8n+7; setByte keeps
 * only the low 8 bits of value, and a flag is a byte that reads true only when it holds exactly 1.
 */
package app.util2;

/**
 * 保存8个字节，每个字节可表示256种状态
 */
public final class PackedBytes
{
	public long bits;
	
	public PackedBytes(long bits) {
		this.bits = bits;
	}

	public PackedBytes() {
		bits = 0L;
	}

	public final int getByte(int index) {
		return (int) ((bits >> (index << 3)) & 0XFFL);
	}
	
	public final void setByte(int index, int value) {
		value &= 0XFF;
		index <<= 3;
		bits &= ~(255L << index);
		bits |= (((long) value) << index);
	}
	
	public final long getBits() {
		return bits;
	}

	public final void setBits(long bits) {
		this.bits = bits;
	}

	public final boolean getFlag(int index) {
		return 1 == getByte(index);
	}

	public final void setFlag(int index, boolean flag) {
		setByte(index, flag ? 1 : 0);
	}
}
