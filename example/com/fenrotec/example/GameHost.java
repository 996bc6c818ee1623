/*
 * Runs the SDK end to end inside Robolectric the way a game would. It fills the manifest meta-data
 * the SDK reads and fires plug-in nodes around an Activity. It drives the account login and
 * recent-account screens by finding their views by name and clicking them, then sends role, pay,
 * custom-event, lifecycle and logout nodes and opens the customer-service chat. Login requests go
 * through DataManager to the server at Constant.HOST, and the result is read back through
 * QGManager. It ends by printing what each analytics and ad SDK class recorded and whether the
 * server received the login request.
 */
package com.fenrotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenrotec.QGManager;
import com.fenrotec.TestSupport;
import com.fenrotec.constant.Constant;
import com.fenrotec.entity.QGOrderInfo;
import com.fenrotec.entity.QGRoleInfo;
import com.fenrotec.fragment.login.AccountLoginFragment;
import com.fenrotec.fragment.login.RecentAccountLoginFragment;
import com.fenrotec.manager.QGFragmentManager;
import com.fenrotec.plugin.PluginManager;
import com.fenrotec.plugin.PluginNode;
import com.fenrotec.plugin.PluginStatus;
import com.qk.plugin.customservice.QKCustomService;
import com.qk.plugin.customservice.view.ChatActivity;

import cn.gravity.android.GravityEngineSDK;
import cn.thinkingdata.analytics.TDAnalytics;
import com.baidu.mobads.action.BaiduAction;
import com.fenrotec.adp.ADP;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;
import com.taptap.sdk.core.TapTapEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

/**
 * The start: the game's part, with Robolectric as the host. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

    @Test
    public void run() throws Exception {
        // the SDK server: the stand-in on loopback
        SdkServer server = TestSupport.server();
        System.out.println("SDK server: " + Constant.HOST);

        // the ad SDKs' keys, as the game's manifest gives them
        Application app = RuntimeEnvironment.getApplication();
        // These key and value pairs go into the application's meta-data before the first plug-in
        // node fires, so they are present whenever a node looks one up.
        String[][] meta = {{"access_token", "ge-token"}, {"gdt_userActionSetId", "1110"},
                {"gdt_appSecretKey", "gdt-secret"}, {"ks_appId", "ks-1"}, {"ks_appName", "demo"},
                {"ks_channel", "ks"}, {"shushu_appid", "ss-1"}, {"shushu_serverUrl", "http://127.0.0.1:1"},
                {"baidu_key", "bd-key"}, {"TAP_ID", "tap-1"}, {"AD_APP_ID", "adp-1"}};
        for (String[] kv : meta) {
            TestSupport.setMeta(app, kv[0], kv[1]);
        }
        // baidu_id is stored as an integer rather than as text, so a numeric meta-data entry is
        // present as well.
        TestSupport.setMeta(app, "baidu_id", 12345);

        // the game's SDK fires its plug-in nodes
        PluginManager plugins = PluginManager.getInstance();
        // ONAPPLICATION_ONCREATE gets the Application before any Activity exists, and BEFORE_INIT
        // then gets the first Activity, in that order.
        plugins.callPlugin(PluginNode.ONAPPLICATION_ONCREATE, app);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        plugins.callPlugin(PluginNode.BEFORE_INIT, game, PluginStatus.LOGIN_SUCCESS);
        // Runs the work those calls queued on the main looper before the login screen is added.
        shadowOf(Looper.getMainLooper()).idle();

        // the account login screen, then the recent-account screen that logs the saved account in
        QGFragmentManager.getInstance(game).add(new AccountLoginFragment());
        ((EditText) view(game, "qg_account_login_account")).setText("13812341234");
        ((EditText) view(game, "qg_account_login_password")).setText("secret1");
        // Clicking toggles the box, which starts unticked on a fresh run because onBackForeground
        // ticks it only when "agreementCheck" was saved as "1". The login click is refused while
        // the box is unticked.
        view(game, "qg_account_login_agreement").performClick();
        // This click comes from the main thread, so DataManager sends the request on a worker
        // thread and posts the answer back to the main looper.
        view(game, "qg_account_login_btn").performClick();
        // The login flow ends by calling finish() on the Activity, so isFinishing turning true
        // marks the end of the flow.
        TestSupport.waitFor(game::isFinishing);

        // A new Activity makes QGFragmentManager.getInstance replace its instance, so the
        // recent-account screen starts on an empty stack bound to this Activity.
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        QGFragmentManager.getInstance(login).add(new RecentAccountLoginFragment());
        System.out.println("recent account shown: " + ((android.widget.TextView) view(login, "qg_recent_login_account")).getText());
        view(login, "qg_recent_login_btn").performClick();
        TestSupport.waitFor(login::isFinishing);
        // The uid comes from the answer that DataManager stored under "userInfo" before the
        // success callback ran.
        System.out.println("logged-in uid: " + QGManager.getUID());

        QGRoleInfo role = new QGRoleInfo();
        role.setRoleId("r1");
        role.setRoleName("hero");
        role.setServerName("s1");
        role.setRoleLevel("10");
        role.setVipLevel("1");
        role.setBalance("100");
        plugins.callPlugin(PluginNode.SET_GAME_ROLE, game, role);
        QGOrderInfo order = new QGOrderInfo();
        order.setAmount("6");
        plugins.callPlugin(PluginNode.BEFOER_CHANNEL_PAY, game, null, order, "order-1", "6");
        plugins.callPlugin(PluginNode.AT_CALL_EXTEND_FUNCTION, game, "level_up", new JSONObject().put("level", 10));
        plugins.callPlugin(PluginNode.ON_PAUSE, game);
        plugins.callPlugin(PluginNode.ON_RESUME, game);
        plugins.callPlugin(PluginNode.AFTER_LOGOUT, game);

        // the customer-service chat
        QKCustomService.getInstance().open(game);
        // Robolectric records started activities instead of launching them. This takes the next
        // recorded Intent, and the chat Activity is then built from it.
        Intent chat = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        System.out.println("chat page loaded: " + shadowOf(QKCustomService.getInstance().getWebView()).getLastLoadedUrl());

        print("Gravity", GravityEngineSDK.calls);
        print("ThinkingData", TDAnalytics.calls);
        print("Baidu", BaiduAction.calls);
        print("Kuaishou", TurboAgent.calls);
        print("GDT", GDTAction.calls);
        print("GDT ActionUtils", ActionUtils.calls);
        print("TapTap", TapTapEvent.calls);
        print("ADP", ADP.calls);
        System.out.println("server got loginByName: " + server.received("/v1/user/loginByName"));
    }

    /**
     * Looks up a view by its id name in the Activity's package. An unknown name gives id 0, and
     * findViewById then returns null.
     */
    private static android.view.View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private static void print(String sdk, java.util.List<String> calls) {
        System.out.println(sdk + " was handed:");
        // Holds the list's monitor while iterating, so any writer that also locks the list cannot
        // change it during the loop.
        synchronized (calls) {
            for (String call : calls) {
                System.out.println("    " + call);
            }
        }
    }
}
