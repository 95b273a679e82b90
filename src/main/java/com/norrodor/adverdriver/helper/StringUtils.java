/*
 * Joins and splits strings on a single-character delimiter, returning null for null input.
 */
package com.norrodor.adverdriver.helper;

import java.util.regex.Pattern;

public class StringUtils {

    public static String join(String[] array, char delimiter) {
        String result;
        // An empty array gives ""; {"a","b","c"} with ',' gives "a,b,c", and a null element is
        // appended as the text "null".
        if (array == null)
            result = null;
        else {
            StringBuilder sb = new StringBuilder();
            int arrSize = array.length;
            for (int i = 0; i < arrSize; i++) {
                boolean isLast = (i == arrSize - 1);
                String item = array[i];
                sb.append(item);
                if (!isLast)
                    sb.append(delimiter);

            }
            result = sb.toString();
        }
        return result;
    }

    public static String[] split(String source, char delimiter) {
        String[] result = null;
        // A null or empty source returns null; String.split drops trailing empty parts, so "a,,b,"
        // gives ["a", "", "b"].
        if (source != null && source.length() != 0) {
            // the delimiter is matched literally, not as a regex
            result = source.split(Pattern.quote(String.valueOf(delimiter)));
        }
        return result;
    }
}
