/*
 * Slice of text with a type code, a start index and a length.
 */
package zalverel.layout;

public class Segment
{
	public int type;
	public String text;
	public int start;
	public int length;
}
