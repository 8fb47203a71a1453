/*
 * Holds one shared integer constant with the value 100.
 */
package zalverel.touch;

public final class TouchConstants {

	public static final int DEFAULT_VALUE = 100;
	
}
