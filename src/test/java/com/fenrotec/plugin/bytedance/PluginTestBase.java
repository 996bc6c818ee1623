/*
 * Base for the plug-in tests. Each setUp builds an Activity, sets up Gravity through BEFORE_INIT
 * only if its static instance is still null, then clears meta-data, recorded calls, the user and
 * dry-run media. Subclasses then call meta, user and fire, and check results with is and count.
 * CALLS groups every SDK's calls list so clear() and count() cover them all.
 */
package com.fenrotec.plugin.bytedance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cn.gravity.android.GravityEngineSDK;
import cn.thinkingdata.analytics.TDAnalytics;

import com.baidu.mobads.action.BaiduAction;
import com.fenrotec.TestSupport;
import com.fenrotec.adp.ADP;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;
import com.fenrotec.plugin.PluginManager;
import com.fenrotec.plugin.PluginNode;
import com.fenrotec.plugin.PluginStatus;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;
import com.taptap.sdk.core.TapTapEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/** Shared by the plug-in tests: an Activity, Gravity set up once, then no meta-data, no user, no calls. */
abstract class PluginTestBase {

    /** Every SDK configured, as a game's manifest would (baidu_id a number). */
    static final Object[] ALL = {"gdt_userActionSetId", "1101", "gdt_appSecretKey", "gsk", "ks_appId", "ks1",
            "ks_appName", "ksName", "ks_channel", "ksCh", "shushu_appid", "ss1", "shushu_serverUrl", "ssUrl",
            "baidu_id", 12345, "baidu_key", "bk", "access_token", "tok", "GN_isDebug", "true",
            "GN_isDryRun", "false", "TAP_ID", "tap1", "AD_APP_ID", "adp1"};

    /**
     * The lists are static on the SDK classes and outlive each test, which is why reset() clears
     * them.
     */
    static final List<List<String>> CALLS = Arrays.asList(GravityEngineSDK.calls, TDAnalytics.calls,
            BaiduAction.calls, TurboAgent.calls, GDTAction.calls, ActionUtils.calls, TapTapEvent.calls, ADP.calls);

    Activity act;

    @Before
    public void reset() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // The instance is static and survives between tests, so this set-up runs once; afterwards
        // only the meta-data and the lists are reset.
        if (AfterInitPlugin.gravityEngineSDKInstance == null) {
            meta("access_token", "tok");
            fire(PluginNode.BEFORE_INIT, act, PluginStatus.LOGIN_SUCCESS);
        }
        meta();
        // Clearing after the set-up hides its Gravity calls from the first test.
        clear();
        DataManager.getInstance().remove("userInfo");
        // With no arguments, no medium is selected for dry run.
        GravityEngineSDK.setDryRunMedia();
    }

    /** Removes every key of ALL, then sets the given key/value pairs. */
    void meta(Object... kv) {
        // Removing every ALL key first means a test sees only the pairs it passes; meta() with no
        // arguments leaves nothing set.
        for (int i = 0; i < ALL.length; i += 2) {
            TestSupport.setMeta(act, (String) ALL[i], null);
        }
        for (int i = 0; i < kv.length; i += 2) {
            TestSupport.setMeta(act, (String) kv[i], kv[i + 1]);
        }
    }

    static void fire(PluginNode node, Object... args) {
        // Calls every plug-in registered for the node with these arguments.
        PluginManager.getInstance().callPlugin(node, args);
    }

    static void clear() {
        for (List<String> calls : CALLS) {
            calls.clear();
        }
    }

    static int count() {
        int n = 0;
        for (List<String> calls : CALLS) {
            n += calls.size();
        }
        return n;
    }

    static void is(List<String> calls, String... lines) {
        // Fails unless the list holds exactly these lines, in this order.
        assertEquals(Arrays.asList(lines), calls);
    }

    /** The logged-in user u1/name1 from a login answer; extra adds fields to its data. */
    static void user(String extra) throws Exception {
        // extra goes just before userdata, so it needs its own trailing comma, e.g.
        // "\"adSdkTimes\":0,"; an empty string gives only uid u1 and username name1.
        DataManager.getInstance().putData("userInfo", new QGUserInfo(new JSONObject(
                "{\"data\":{" + extra + "\"userdata\":{\"uid\":\"u1\",\"username\":\"name1\"}}}")));
    }
}
