// Stand-in for the ThinkingData (ShuShu) analytics SDK (not available here): each call is logged
// (tag "ThinkingData") and kept as one line in `calls`. init makes a random distinct id, login
// sets the account id and logout clears it; the two getters read them back.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class TDAnalytics {

    private static final String TAG = "ThinkingData";

    /** Each call as one line, e.g. "track(payment, {...})". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static volatile String accountId;
    private static volatile String distinctId;

    public static void init(Context context, String appId, String serverUrl) {
        record("init", context.getClass().getSimpleName(), appId, serverUrl);
        distinctId = UUID.randomUUID().toString();
    }

    public static void enableAutoTrack(int autoTrackEventType) {
        record("enableAutoTrack", autoTrackEventType);
    }

    public static String getAccountId() {
        return accountId;
    }

    public static String getDistinctId() {
        return distinctId;
    }

    public static void login(String loginId) {
        record("login", loginId);
        accountId = loginId;
    }

    public static void logout() {
        record("logout");
        accountId = null;
    }

    public static void track(String eventName, JSONObject properties) {
        record("track", eventName, properties);
    }

    /**
     * Calls are only logged and kept in calls. Nothing is reported, whereas the real ThinkingData
     * SDK sends tracked events and user ids to its server.
     */
    private static void record(String method, Object... args) {
        String line = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ")"));
        calls.add(line);
        Log.d(TAG, line);
    }
}
