/*
 * Sends messages from the app to the page by evaluating a call to one page function with the JSON
 * as its argument.
 */
package utils;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

public class JsBridge {
    /** The page function that every message from the app goes to. */
    private static final String PAGE_FUNCTION = "qkNativeCallback";

    /**
     * Hands the JSON to the page as qkNativeCallback(<json>), on the Activity's UI thread.
     */
    public static void callJs(final JSONObject json, final WebView webView, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript has to run on the UI thread, which is why runOnUiThread is
                // used. The null callback discards whatever the page function returns.
                webView.evaluateJavascript(PAGE_FUNCTION + "(" + json.toString() + ")", null);
            }
        });
    }
}
