/*
 * Thin wrappers over android.net.Uri parsing.
 */
package utils;

import android.net.Uri;

public class UrlUtil {

    /**
     * The decoded value of the query parameter key, or null when the URL has none.
     */
    public static String getParameter(String url, String key) {
        // When the key appears more than once, the first value is returned.
        return Uri.parse(url).getQueryParameter(key);
    }

    /**
     * The last segment of the URL's path, decoded, e.g. "b.png" for "http://h/a/b.png?x=1".
     */
    public static String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}
