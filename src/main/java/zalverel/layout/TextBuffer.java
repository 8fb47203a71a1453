/*
 * Text with a character count, an offset and a per-glyph width array.
 */
package zalverel.layout;

public class TextBuffer
{
	public String text;
	public int count;
	public int offset;
	public short[] glyphWidths;
}
