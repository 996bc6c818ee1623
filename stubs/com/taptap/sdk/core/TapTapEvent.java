// Stand-in for the TapTap SDK (not available here): each call is logged (tag "TapTap") and kept
// as one line in `calls`.
package com.taptap.sdk.core;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TapTapEvent {

    private static final String TAG = "TapTap";

    /** Each call as one line, e.g. "logPurchasedEvent(TapTapPurchasedEvent(order1, order1, 650, CNY, quickgame, {}))". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void setUserId(String userId, JSONObject properties) {
        record("setUserId", userId, properties);
    }

    public static void logPurchasedEvent(TapTapPurchasedEvent event) {
        record("logPurchasedEvent", event);
    }

    /**
     * Only logged and kept, whereas the real TapTap SDK sends these events to TapTap.
     */
    private static void record(String method, Object... args) {
        String line = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ")"));
        calls.add(line);
        Log.d(TAG, line);
    }
}
