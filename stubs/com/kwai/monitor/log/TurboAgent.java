// Stand-in for the Kuaishou (Kwai) monitor SDK (not available here): each call is logged
// (tag "Kwai") and kept as one line in `calls`. init records what its TurboConfig holds, with the
// OAID its OAIDProxy gives at that moment.
package com.kwai.monitor.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TurboAgent {

    private static final String TAG = "Kwai";

    /** Each call as one line, e.g. "init(Activity, appId, appName, channel, true, oaid)", "onPay(7)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void init(TurboConfig config) {
        record("init", config.context.getClass().getSimpleName(), config.appId, config.appName,
                config.appChannel, config.enableDebug, config.oaidProxy.getOAID());
    }

    public static void onAppActive() {
        record("onAppActive");
    }

    public static void onRegister() {
        record("onRegister");
    }

    public static void onPay(int amount) {
        record("onPay", amount);
    }

    public static void onPagePause() {
        record("onPagePause");
    }

    public static void onPageResume() {
        record("onPageResume");
    }

    /**
     * Only logged and kept, so nothing is reported, whereas the real Kuaishou SDK sends these
     * events to its servers.
     */
    private static void record(String method, Object... args) {
        String line = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ")"));
        calls.add(line);
        Log.d(TAG, line);
    }
}
