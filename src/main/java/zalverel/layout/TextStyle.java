/*
 * Describes a character style (size scale, color with index, bold, italic, underline,
 * strike-through and font name) and writes it onto an Android Paint on top of a base paint. Styles
 * are combined with copyFrom or merge and cleared with reset. applyTo then configures the paint
 * and fills the shared static fontMetrics from it.
 */
package zalverel.layout;

import android.graphics.Paint;

import app.core.FontManager;

public class TextStyle
{
	/**
	 * Overwritten with the base paint's text size on each applyTo call.
	 */
	public float originalSize;

	/**
	 * Extra size as a fraction of the base size; 0 keeps the base size.
	 */
	public float sizeScale;
	public int color;
	public int index;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean strikeThru;
	public String fontName;

	public TextStyle()
	{
		originalSize = 0;
		sizeScale = 0;
		color = 0;
		index = 0;
	}

	public final void reset()
	{
		sizeScale = 0;
		color = 0;
		index = 0;
		bold = false;
		italic = false;
		underline = false;
		strikeThru = false;
	}

	/**
	 * Copies every field except originalSize and fontName.
	 */
	public final void copyFrom(TextStyle other)
	{
		sizeScale = other.sizeScale;
		color = other.color;
		index = other.index;
		bold = other.bold;
		italic = other.italic;
		underline = other.underline;
		strikeThru = other.strikeThru;
	}

	/**
	 * Takes color and index from other, ORs the four flags together, and leaves sizeScale
	 * unchanged.
	 */
	public final void merge(TextStyle other)
	{
		color = other.color;
		index = other.index;
		bold = (other.bold | bold);
		italic = (other.italic | italic);
		underline = (other.underline | underline);
		strikeThru = (other.strikeThru | strikeThru);
	}

	/**
	 * The scale is an int here, so only whole-number fractions can be set, such as 1, which
	 * doubles the size in applyTo.
	 */
	public final void setAll(int scale, int textColor, int colorIndex, boolean isBold, boolean isItalic,
			boolean isUnderline, boolean isStrikeThru)
	{
		sizeScale = scale;
		color = textColor;
		index = colorIndex;
		bold = isBold;
		italic = isItalic;
		underline = isUnderline;
		strikeThru = isStrikeThru;
	}

	public final void setSizeScale(float scale)
	{
		sizeScale = scale;
	}

	public final void setColor(int textColor)
	{
		color = textColor;
	}

	public final int getColor()
	{
		return color;
	}

	public final void setColorIndex(int textColor, int colorIndex)
	{
		color = textColor;
		index = colorIndex;
	}

	public final void setIndex(int colorIndex)
	{
		index = colorIndex;
	}

	public final int getIndex()
	{
		return index;
	}

	public final void setBold(boolean isBold)
	{
		bold = isBold;
	}

	public final void setItalic(boolean isItalic)
	{
		italic = isItalic;
	}

	public final void setUnderline(boolean isUnderline)
	{
		underline = isUnderline;
	}

	public final void setOriginalSize(float size)
	{
		originalSize = size;
	}

	public final void setFontName(String name)
	{
		fontName = null;

		if (name != null)
			fontName = name;
	}

	public final void setStrikeThru(boolean isStrikeThru)
	{
		strikeThru = isStrikeThru;
	}

	public final Paint applyTo(Paint paint, Paint basePaint)
	{
		originalSize = basePaint.getTextSize();
		// A base size of 20 with sizeScale 0.5 gives 20 + 10 = 30.
		float f = originalSize + sizeScale * originalSize;

		boolean set = true;
		// A color of 0 means unset; it is replaced by the base paint's color and stored, so later
		// calls keep that color even if the base changes.
		if (color == 0)
			set = false;
		if (!set)
		{
			color = basePaint.getColor();
		}
		paint.setTextSize(f);
		paint.setColor(color);
		paint.setFakeBoldText(bold);
		paint.setTextSkewX(italic ? -0.25F : 0.0F);
		// Strike-through is also inherited from the base paint; underline is not.
		paint.setStrikeThruText(strikeThru | basePaint.isStrikeThruText());
		paint.setUnderlineText(underline);
		paint.setTypeface(basePaint.getTypeface());

		if (fontName != null)
		{
			paint.setTypeface(FontManager.getInstance().loadTypeface(fontName));
		}
		// Fills the static fontMetrics shared by all instances, so it reflects only the most
		// recent applyTo.
		paint.getFontMetricsInt(fontMetrics);

		return paint;
	}

	public TextStyle(int scale, int textColor, int colorIndex, boolean isBold, boolean isItalic,
			boolean isUnderline, boolean isStrikeThru)
	{
		sizeScale = scale;
		color = textColor;
		index = colorIndex;
		bold = isBold;
		italic = isItalic;
		underline = isUnderline;
		strikeThru = isStrikeThru;
	}

	public static final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
}
