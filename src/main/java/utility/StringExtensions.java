/*
 * Null-safe tests for empty strings and for strings that trim to empty.
 */
package utility;

public class StringExtensions {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() <= 0;
    }

    public static boolean isNullOrWhiteSpace(String value) {
        return value == null || value.trim().length() <= 0;
    }
}
