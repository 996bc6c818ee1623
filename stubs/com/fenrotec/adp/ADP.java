// Stand-in for the ADP ad-data service SDK (not available here): each call is logged (tag "ADP")
// and kept as one line in `calls`.
package com.fenrotec.adp;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ADP {

    private static final String TAG = "ADP";

    /** Each call as one line, e.g. "pay(uid, name, order1, order1, order1, order1, 7, CNY)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static final ADP INSTANCE = new ADP();

    private ADP() {
    }

    public static ADP getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String oaid) {
        record("init", context.getClass().getSimpleName(), appId, oaid);
    }

    public void active(String arg1, String arg2, String arg3) {
        record("active", arg1, arg2, arg3);
    }

    public void account(String accountId, String accountName) {
        record("account", accountId, accountName);
    }

    public void role(String accountId, String accountName, String roleId, String roleName,
                     String serverName, String roleLevel, String vipLevel, String balance) {
        record("role", accountId, accountName, roleId, roleName, serverName, roleLevel, vipLevel, balance);
    }

    public void pay(String accountId, String accountName, String orderId, String productId,
                    String productName, String productDesc, int amount, String currency) {
        record("pay", accountId, accountName, orderId, productId, productName, productDesc, amount, currency);
    }

    private static void record(String method, Object... args) {
        String line = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ")"));
        calls.add(line);
        Log.d(TAG, line);
    }
}
