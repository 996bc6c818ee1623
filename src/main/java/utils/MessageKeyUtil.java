/*
 * Two calls with the same name in the same millisecond return equal keys.
 */
package utils;

public class MessageKeyUtil {

    /**
     * A key for one message of the page, e.g. "clip_1700000000000".
     */
    public static String createKey(String name) {
        return name + "_" + System.currentTimeMillis();
    }
}
