/*
 * Turns the digits in a string into other digits and back, leaving every other character as it is.
 * encodeDigits prefixes "__" and maps each digit d to mapDigitReverse(d) * 3 mod 10; decodeDigits
 * drops that prefix and applies mapDigitReverse(mapDigitForward(c)), which undoes the encoding
 * digit by digit.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

public class DigitMapper {
    public static String encodeDigits(String inputText) {
        if (inputText == null) {
            // Null gives an empty string with no prefix, while an empty string encodes to just
            // "__".
            return "";
        }
        int length = inputText.length();
        StringBuilder strBuilder = new StringBuilder(length);
        strBuilder.append(PREFIX);
        for (int i = 0; i < length; i++) {
            char ch = inputText.charAt(i);
            if (ch >= '0' && ch <= '9') {
                int idx = ch - '0';
                // Example: '1' maps to 9, 9 * 3 = 27, 27 % 10 = 7, so '1' is written as '7'; '0'
                // stays '0'.
                int enc = (mapDigitReverse(idx) * 3 % 10);
                strBuilder.append(String.valueOf(enc));
            } else {
                strBuilder.append(String.valueOf(ch));
            }
        }
        LOG.E("encryptP7",strBuilder.toString());
        return strBuilder.toString();
    }

    public static int mapDigitForward(int x) {
        switch (x) {
            case 1:
                return 7;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 8;
            case 5:
                return 5;
            case 6:
                return 2;
            case 7:
                return 9;
            case 8:
                return 6;
            case 9:
                return 3;
            default:
                return 0;
        }
    }

    public static final String PREFIX = "__";

    /**
     * Inverse of the encoding step: for 7, forward gives 9 and reverse gives 1, recovering the
     * original '1'.
     */
    public static int mapDigitComposed(int x) {
        return mapDigitReverse(mapDigitForward(x));
    }

    public static String decodeDigits(String inputText) {
        if (inputText == null) {
            return "";
        }
        // Only a leading prefix is removed, so text without "__" is decoded as it is.
        if (inputText.startsWith(PREFIX)) {
            inputText = inputText.substring(inputText.indexOf(PREFIX) + PREFIX.length());
        }

        int length = inputText.length();
        StringBuilder strBuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = inputText.charAt(i);
            if (c >= '0' && c <= '9') {
                int idx = c - '0';
                int dec = mapDigitComposed(idx) + '0';
                c = (char) dec;
            }
            strBuilder.append(String.valueOf(c));
        }
        return strBuilder.toString();
    }

    /**
     * Maps d to 10 - d for 1 through 9 and anything else to 0.
     */
    public static int mapDigitReverse(int x) {
        switch (x) {
            case 1:
                return 9;
            case 2:
                return 8;
            case 3:
                return 7;
            case 4:
                return 6;
            case 5:
                return 5;
            case 6:
                return 4;
            case 7:
                return 3;
            case 8:
                return 2;
            case 9:
                return 1;
            default:
                return 0;
        }
    }
}
