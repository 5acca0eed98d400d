package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

/**
 * Formats tenths as text, e.g. 352 gives "35.2", 10 gives "1.0", 5 gives "0.5".
 */
public class DecimalFormatter {

    // returns String of the int with one decimal point, e.g. 352 -> "35.2"
    public static String format(int value) {
        String s = String.valueOf(value);
        int length = s.length();
        int extra = 1;      // make room for the decimal point
        if (value < 10) {
            extra++;        // make room for a leading zero
        }
        char[] result = new char[length + extra];
        
        // fill from the right, putting the decimal point after the last digit
        int originalIndex = length - 1;
        // j is the index in the new string
        int j = result.length - 1;
        int i = 0;
        // The point goes right after the first digit copied from the right, so it sits before the
        // last digit.
        while (originalIndex >= 0) {
            result[j--] = s.charAt(originalIndex--);
            i++;
            if ((i == 1) && (j >= 0)) {
                result[j--] = '.';  
            }
        }
        if (value < 10) {
            // fill in the leading zero, which we build a slot for
            result[0] = '0';
        }
        return new String(result);
    }
}
