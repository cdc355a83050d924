package org.weltebex.util;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    /**
     * True for null and "". Blank strings such as " " are not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Capitalises each word and lower-cases the rest; underscores separate words like spaces do.
     * "assignment" gives "Assignment", "course_material" gives "Course Material". null gives "".
     */
    public static String toCamelCase(String value) {
        if (isEmpty(value)) {
            return "";
        }
        StringBuilder result = new StringBuilder(value.length());
        for (String word : value.trim().split("[_\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0)));
            result.append(word.substring(1).toLowerCase());
        }
        return result.toString();
    }
}
