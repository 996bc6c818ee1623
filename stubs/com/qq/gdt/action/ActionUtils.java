// Stand-in for the Tencent GDT action (ad attribution) SDK (not available here): the login,
// register and purchase reports. Each call is logged (tag "GDT") and kept as one line in `calls`.
package com.qq.gdt.action;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ActionUtils {

    private static final String TAG = "GDT";

    /** Each call as one line, e.g. "onPurchase(order1, order1, order1, 1, order1, CNY, 650, true)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void onLogin(String method, boolean success) {
        record("onLogin", method, success);
    }

    public static void onRegister(String method, boolean success) {
        record("onRegister", method, success);
    }

    public static void onPurchase(String orderId, String productId, String productName, int quantity,
                                  String description, String currency, int amount, boolean success) {
        record("onPurchase", orderId, productId, productName, quantity, description, currency, amount, success);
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
