/*
 * Holds a start and an end reading position, each a chapter index, stream block index and offset,
 * and tests whether a position lies inside, before or after them. Most tests compare the long
 * values from getPositionLong, while contains compares the three fields directly. The
 * boolean-keyed accessors edit the fields in place, where true selects start and false selects
 * end, and intersect builds a new range from copied fields.
 */
package zalverel.layout;

import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.tools.LOG;

public class PositionRange
{
	public Positon start = new Positon();
	public Positon end = new Positon();

	public PositionRange()
	{

	}

	public void logRange()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Position: Start[");
		sb.append(start.mChapIndex);
		sb.append(",");
		sb.append(start.mStreamBlockIndex);
		sb.append(",");
		sb.append(start.mOffset);
		sb.append("]->End[");
		sb.append(end.mChapIndex);
		sb.append(",");
		sb.append(end.mStreamBlockIndex);
		sb.append(",");
		sb.append(end.mOffset);
		sb.append("]");

		LOG.E("LOG", sb.toString());
	}

	/**
	 * Inclusive on both ends, so a position equal to start or end counts as within.
	 */
	public boolean isWithin(Positon position)
	{

		long start_i, end_i, pos_i;

		pos_i = position.getPositionLong();
		start_i = start.getPositionLong();
		end_i = end.getPositionLong();

		if (pos_i >= start_i && pos_i <= end_i)
			return true;

		return false;
	}

	/**
	 * Compares chapter, then block, then offset as an ordered triple, inclusive at both ends. With
	 * start (2,1,40) and end (3,0,10), position (2,1,39) fails the start offset test, (3,0,10)
	 * passes, and (2,5,0) passes because only the start chapter matches and its block is larger.
	 */
	public boolean contains(Positon position)
	{

		if (start.mChapIndex <= position.mChapIndex)
		{
			if (end.mChapIndex < position.mChapIndex)
				return false;
		}
		else
		{
			return false;
		}

		if (start.mChapIndex == position.mChapIndex)
		{
			if (start.mStreamBlockIndex <= position.mStreamBlockIndex)
			{
				if (start.mStreamBlockIndex == position.mStreamBlockIndex)
				{
					if (start.mOffset > position.mOffset)
						return false;
				}
			}
			else
			{
				return false;
			}
		}

		if (end.mChapIndex == position.mChapIndex)
		{
			if (end.mStreamBlockIndex >= position.mStreamBlockIndex)
			{
				if (end.mStreamBlockIndex == position.mStreamBlockIndex)
				{
					if (end.mOffset < position.mOffset)
						return false;

				}
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Strictly after, so a position equal to end gives false.
	 */
	public boolean isAfterEnd(Positon position)
	{
		long end_i, pos_i;

		pos_i = position.getPositionLong();
		end_i = end.getPositionLong();

		if (pos_i > end_i)
			return true;
		else
			return false;

	}

	public boolean isBeforeStart(Positon position)
	{
		long start_i, pos_i;

		pos_i = position.getPositionLong();
		start_i = start.getPositionLong();

		if (pos_i < start_i)
			return true;
		else
			return false;

	}

	/**
	 * Equal when both start and end match by Positon.equals; the argument is cast to PositionRange
	 * first.
	 */
	@Override
	public boolean equals(Object object)
	{
		PositionRange range = (PositionRange) object;

		if (start.equals(range.start) && end.equals(range.end))
		{
			return true;
		}
		return false;
	}

	public void setOffset(boolean isStart, int value)
	{
		if (isStart)
			start.mOffset = value;
		else
			end.mOffset = value;
	}

	public int getChapIndex(boolean isStart)
	{
		if (isStart)
			return start.mChapIndex;
		return end.mChapIndex;
	}

	public void setChapIndex(boolean isStart, int value)
	{
		if (isStart)
			start.mChapIndex = value;
		else
			end.mChapIndex = value;
	}

	public int getOffset(boolean isStart)
	{
		if (isStart)
			return start.mOffset;
		return end.mOffset;
	}

	public int getStreamBlockIndex(boolean isStart)
	{
		if (isStart)
			return start.mStreamBlockIndex;
		return end.mStreamBlockIndex;
	}

	public void setStreamBlockIndex(boolean isStart, int value)
	{
		if (isStart)
			start.mStreamBlockIndex = value;
		else
			end.mStreamBlockIndex = value;
	}

	public String getPositionString(boolean isStart)
	{
		if (isStart)
			return start.getPositionString();
		else
			return end.getPositionString();
	}

	/**
	 * Returns the live Positon object, so changing it changes this range.
	 */
	public Positon getPosition(boolean isStart)
	{
		if (isStart)
			return start;
		else
			return end;

	}

	/**
	 * Copies the three fields into the existing start or end object instead of keeping the given
	 * reference, so later changes to position leave this range alone.
	 */
	public void setPosition(boolean isStart, Positon position)
	{
		Positon target;

		if (isStart)
		{
			target = start;

			target.mChapIndex = position.mChapIndex;
			target.mStreamBlockIndex = position.mStreamBlockIndex;
			target.mOffset = position.mOffset;

		}
		else
		{
			target = end;
			target.mChapIndex = position.mChapIndex;
			target.mStreamBlockIndex = position.mStreamBlockIndex;
			target.mOffset = position.mOffset;
		}

	}

	/**
	 * Overlap must be strict, so ranges that only touch give null. For [10,20] and [15,30], the
	 * later start 15 and the earlier end 20 are copied, giving [15,20]; the result never shares
	 * Positon objects with the inputs.
	 */
	public static PositionRange intersect(PositionRange range1, PositionRange range2)
	{
		PositionRange result = null;
		long l1 = range1.start.getPositionLong();
		long l2 = range1.end.getPositionLong();
		long l3 = range2.start.getPositionLong();
		long l4 = range2.end.getPositionLong();

		if ((l1 < l4) && (l3 < l2))
		{
			result = new PositionRange();
			if (l1 < l3)
			{
				result.setPosition(true, range2.start);
			}
			else
			{
				result.setPosition(true, range1.start);
			}

			if (l2 > l4)
			{
				result.setPosition(false, range2.end);
			}
			else
			{
				result.setPosition(false, range1.end);
			}
		}

		return result;
	}

	/**
	 * Returns an empty range; the string is not parsed.
	 */
	public static PositionRange fromString(String text)
	{
		return new PositionRange();

	}

}
