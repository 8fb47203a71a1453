/*
 * Groups selected text with its position range and its screen endpoint pair.
 */
package zalverel.layout;

public class SelectionState
{
	public String text = "";
	public PositionRange range = new PositionRange();
	public PointPair points = new PointPair();

}
