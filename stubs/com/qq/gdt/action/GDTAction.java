// Stand-in for the Tencent GDT action (ad attribution) SDK (not available here): each call is
// logged (tag "GDT") and kept as one line in `calls`.
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class GDTAction {

    private static final String TAG = "GDT";

    /** Each call as one line, e.g. "logAction(START_APP)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String userActionSetId, String appSecretKey, ChannelType channelType, String channelId) {
        record("init", context.getClass().getSimpleName(), userActionSetId, appSecretKey, channelType, channelId);
    }

    public static void setUserUniqueId(String userUniqueId) {
        record("setUserUniqueId", userUniqueId);
    }

    public static void logAction(String actionType) {
        record("logAction", actionType);
    }

    /**
     * Only logged and kept, whereas the real GDT SDK reports these actions to Tencent's ad
     * platform.
     */
    private static void record(String method, Object... args) {
        String line = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ")"));
        calls.add(line);
        Log.d(TAG, line);
    }
}
