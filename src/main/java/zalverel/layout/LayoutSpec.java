/*
 * Plain holder grouping a spacing value, its unit string and a scale factor.
 */
package zalverel.layout;

public class LayoutSpec
{
	public float spacing;
	public String unit;
	public float scale;
}
