/*
 * Returns true for null or zero-length strings; whitespace-only text is not empty.
 */
package app.util;

public class StringUtils {
	
	 public static boolean isEmpty(String string) {
	        return (string == null) || (string.length() == 0);
	}

}
