/*
 * Truncates a float toward zero at seven decimal places and returns its text form.
 */
package zalverel.idea;

import java.math.BigDecimal;

public class FloatFormat {

	public static String format( float num){
		return String.valueOf( new BigDecimal(num).setScale(7, BigDecimal.ROUND_DOWN).floatValue());
	}
}
