/*
 * Stand-in for the platform (kd.bos): null-safe string helpers.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
