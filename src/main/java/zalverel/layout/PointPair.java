/*
 * Pair of screen points, with a direction check along one axis and a text dump of both.
 */
package zalverel.layout;

import android.graphics.Point;

import com.torbedor.iReader.tools.LOG;

public class PointPair
{
	public Point startPoint = new Point();
	public Point endPoint = new Point();

	public void logPoints()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Point1:[");
		sb.append(startPoint.x);
		sb.append(",");
		sb.append(startPoint.y);
		sb.append("],");
		sb.append("Point2:[");
		sb.append(endPoint.x);
		sb.append(",");
		sb.append(endPoint.y);
		sb.append("]");

		LOG.E("LOG", sb.toString());
	}

	/**
	 * True when the end lies before the start on the chosen axis; equal coordinates are not
	 * reversed, e.g. start x 50 and end x 50 give false.
	 */
	public boolean isReversed(boolean horizontal)
	{
		if (horizontal)
			return endPoint.x < startPoint.x;
		else
			return endPoint.y < startPoint.y;
	}

	public boolean isValid()
	{
		return (startPoint != null) && (endPoint != null);
	}

}
