// Stand-in for the Baidu action (ad attribution) SDK (not available here): each call is logged
// (tag "BaiduAction") and kept as one line in `calls`.
package com.baidu.mobads.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BaiduAction {

    private static final String TAG = "BaiduAction";

    /** Each call as one line, e.g. "logAction(PURCHASE, {\"purchase_money\":650})". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void setPrintLog(boolean printLog) {
        record("setPrintLog", printLog);
    }

    public static void init(Context context, long id, String key) {
        record("init", context.getClass().getSimpleName(), id, key);
    }

    public static void setActivateInterval(Context context, int days) {
        record("setActivateInterval", context.getClass().getSimpleName(), days);
    }

    public static void setPrivacyStatus(int status) {
        record("setPrivacyStatus", status);
    }

    public static void setOaid(String oaid) {
        record("setOaid", oaid);
    }

    public static void enableMarketReferrer(boolean enable) {
        record("enableMarketReferrer", enable);
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        record("logAction", actionType, actionParam);
    }

    /**
     * Every call is logged whatever setPrintLog set, and nothing is reported, unlike the real SDK,
     * which sends actions to Baidu and logs only when asked.
     */
    private static void record(String method, Object... args) {
        String line = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ")"));
        calls.add(line);
        Log.d(TAG, line);
    }
}
