/*
 * Holds a progress value, a max and caption strings, and turns progress into percent text with two
 * decimals. getInstance lazily builds one shared object, but the public constructor still allows
 * separate ones. getPercentText reads only progress, so max and the strings are just kept for
 * callers.
 */
package zalverel.layout;

import java.text.DecimalFormat;

public class PercentFormatter
{
	public static PercentFormatter getInstance()
	{
		if (instance == null)
		{
			instance = new PercentFormatter();
		}
		return instance;
	}

	public PercentFormatter()
	{
		float f = 0;
		formatter = new DecimalFormat("0.00");
		progress = f;
		max = f;
		label = null;
		title = null;
	}

	public void setMax(float max)
	{
		this.max = max;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	public void setProgress(float progress)
	{
		this.progress = progress;
	}

	public float getProgress()
	{
		return this.progress;
	}

	public String getLabel()
	{
		return this.label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	/**
	 * Progress is treated as a fraction: 0.4567 becomes 45.67 through the pattern 0.00, and then
	 * gets a percent sign.
	 */
	public String getPercentText()
	{
		StringBuilder sb = new StringBuilder();

		String fx = formatter.format(progress * 100);
		sb.append(fx);
		sb.append("%");
		return sb.toString();
	}

	public float getMax()
	{
		return max;
	}

	public static PercentFormatter instance;

	public float progress;
	public String label;
	public String title;
	public String subtitle;
	public float max;

	public DecimalFormat formatter;
}
