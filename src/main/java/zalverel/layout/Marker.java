/*
 * Mutable pair of an integer code and a name, both public fields.
 */
package zalverel.layout;

public class Marker
{
	public int code;
	public String name;
}
