/*
 * Tests what the plug-ins registered by Manager pass to each ad and analytics SDK when
 * PluginManager fires a node. Each SDK class keeps a calls list of readable strings, and
 * PluginTestBase configures meta-data and a logged-in user and clears the lists before each test.
 * A test fires one node with its arguments, usually activity, status and uid, and compares the
 * lists. count() shows that nothing beyond the checked calls was reported.
 */
package com.fenrotec.plugin.bytedance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.gravity.android.GravityEngineSDK;
import cn.thinkingdata.analytics.TDAnalytics;

import com.baidu.mobads.action.BaiduAction;
import com.fenrotec.adp.ADP;
import com.fenrotec.constant.Constant;
import com.fenrotec.entity.QGRoleInfo;
import com.fenrotec.plugin.PluginNode;
import com.fenrotec.plugin.PluginStatus;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;
import com.taptap.sdk.core.TapTapEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the plug-ins that Manager registers hand the ad SDKs, fired through PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest extends PluginTestBase {

    @Test
    public void appStartInitsBaiduAndANonNumericIdSkipsTheRest() {
        // baidu_id goes in as an Integer, as a manifest number would be read.
        meta("baidu_id", 12345, "baidu_key", "bk");
        fire(PluginNode.ONAPPLICATION_ONCREATE, RuntimeEnvironment.getApplication());
        // Expected order at app start: logging on, init with id and key, a 7-day activation
        // interval, then privacy status -1 until BEFORE_INIT.
        is(BaiduAction.calls, "setPrintLog(true)", "init(Application, 12345, bk)",
                "setActivateInterval(Application, 7)", "setPrivacyStatus(-1)");

        BaiduAction.calls.clear();
        meta("baidu_id", "abc", "baidu_key", "bk");
        fire(PluginNode.ONAPPLICATION_ONCREATE, RuntimeEnvironment.getApplication());
        // A non-numeric id stops after setPrintLog, so Baidu is never initialised.
        is(BaiduAction.calls, "setPrintLog(true)");
    }

    @Test
    public void initStartsTheConfiguredSdksOnly() {
        String oaid = Constant.OAID;
        Constant.OAID = "oa1";
        // Clearing the static instance makes BEFORE_INIT set Gravity up again, so its calls can be
        // checked.
        AfterInitPlugin.gravityEngineSDKInstance = null; // as in a new process
        meta(ALL);
        fire(PluginNode.BEFORE_INIT, act, PluginStatus.LOGIN_SUCCESS);
        // The fourth Gravity call, the ThinkingData binding, appears only after this idle.
        shadowOf(Looper.getMainLooper()).idle(); // Gravity's attribution answers later
        Constant.OAID = oaid;
        String ch = Constant.CHANNEL_ID;
        // Gravity starts with the access token, turns on auto-tracking and initialises with the
        // channel id; the empty fields are values no meta-data supplies.
        assertEquals("[setupAndStart(Activity, tok, DEBUG), enableAutoTrack([APP_INSTALL, APP_END, APP_CRASH, "
                + "APP_VIEW_SCREEN, APP_CLICK]), initialize(tok, , , " + ch + ", false)]",
                GravityEngineSDK.calls.subList(0, 3).toString());
        assertEquals("bindTAThirdPlatform(" + TDAnalytics.getAccountId() + ", " + TDAnalytics.getDistinctId() + ")",
                GravityEngineSDK.calls.get(3));
        is(GDTAction.calls, "init(Activity, 1101, gsk, CHANNEL_TENCENT, " + ch + ")");
        is(TurboAgent.calls, "init(Activity, ks1, ksName, ksCh, true, oa1)", "onAppActive()");
        is(TDAnalytics.calls, "init(Activity, ss1, ssUrl)", "enableAutoTrack(63)");
        // After init, Baidu's privacy status turns to 1 and it gets the OAID.
        is(BaiduAction.calls, "setPrivacyStatus(1)", "setOaid(oa1)", "enableMarketReferrer(true)");
        is(ADP.calls, "init(Activity, adp1, oa1)", "active(, , )");

        clear();
        // Only GDT configured: exactly one GDT init and nothing else is called.
        meta("gdt_userActionSetId", "1101");
        fire(PluginNode.BEFORE_INIT, act, PluginStatus.LOGIN_SUCCESS);
        assertEquals(1, GDTAction.calls.size());
        assertEquals(1, count());
    }

    @Test
    public void registerReportsToEachSdk() throws Exception {
        meta(ALL);
        user("");
        // The arguments are activity, status and uid; u1 reaches Baidu and ThinkingData inside
        // JSON.
        fire(PluginNode.REGIST_SUCCESS, act, PluginStatus.REGIST_SUCCESS, "u1");
        is(ActionUtils.calls, "onRegister(quickgame, true)");
        is(TurboAgent.calls, "onRegister()");
        is(BaiduAction.calls, "logAction(REGISTER, {\"uid\":\"u1\"})");
        is(TDAnalytics.calls, "track(regist, {\"user\":\"u1\"})");
        is(GravityEngineSDK.calls, "trackRegisterEvent()");
        // GDT's GDTAction gets nothing on register; ActionUtils reports it instead.
        assertEquals(5, count());
    }

    @Test
    public void loginReportsAndIsLimitKeepsTheGdtLoginBack() throws Exception {
        meta(ALL);
        user(""); // no adSdkTimes: not limited
        fire(PluginNode.AFTER_LOGIN, act, PluginStatus.LOGIN_SUCCESS, "u1");
        is(ActionUtils.calls, "onLogin(quickgame, true)");
        is(GDTAction.calls, "setUserUniqueId(u1)");
        is(TapTapEvent.calls, "setUserId(u1, {})");
        is(TDAnalytics.calls, "login(u1)");
        is(GravityEngineSDK.calls, "trackLoginEvent()");
        is(ADP.calls, "account(u1, u1)");

        clear();
        // adSdkTimes 0 stops both GDT reports; the other four SDKs still report the login.
        user("\"adSdkTimes\":0,");
        fire(PluginNode.AFTER_LOGIN, act, PluginStatus.LOGIN_SUCCESS, "u1");
        assertEquals(0, ActionUtils.calls.size() + GDTAction.calls.size());
        assertEquals(4, count());

        clear();
        // A positive adSdkTimes allows the GDT login report again.
        user("\"adSdkTimes\":2,");
        fire(PluginNode.AFTER_LOGIN, act, PluginStatus.LOGIN_SUCCESS, "u1");
        is(GDTAction.calls, "setUserUniqueId(u1)");
    }

    @Test
    public void gameRoleGoesToAdpWithTheLoggedInUser() throws Exception {
        meta(ALL);
        user("");
        QGRoleInfo role = new QGRoleInfo();
        role.setRoleId("r1");
        role.setRoleName("hero");
        role.setServerName("s1");
        role.setRoleLevel("10");
        role.setVipLevel("2");
        role.setBalance("100");
        fire(PluginNode.SET_GAME_ROLE, act, role);
        // ADP gets the uid and username of the logged-in user, followed by the role fields in
        // order.
        is(ADP.calls, "role(u1, name1, r1, hero, s1, 10, 2, 100)");
        assertEquals(1, count());

        clear();
        user("\"adSdkTimes\":0,");
        fire(PluginNode.SET_GAME_ROLE, act, role);
        // adSdkTimes 0 blocks the role report as well.
        assertEquals(0, count());
    }

    @Test
    public void pauseAndResume() {
        meta(ALL);
        fire(PluginNode.ON_PAUSE, act);
        is(TurboAgent.calls, "onPagePause()");
        fire(PluginNode.ON_RESUME, act);
        is(TurboAgent.calls, "onPagePause()", "onPageResume()");
        // Resume also logs START_APP to GDT, giving three calls in total.
        is(GDTAction.calls, "logAction(START_APP)");
        assertEquals(3, count());
    }

    @Test
    public void logout() {
        meta(ALL);
        fire(PluginNode.AFTER_LOGOUT, act);
        is(TDAnalytics.calls, "logout()");
        is(GravityEngineSDK.calls, "logout()");
        assertEquals(2, count());
    }

    @Test
    public void customEventGoesToShuShuAndGravity() throws Exception {
        meta(ALL);
        // Extend-function arguments are an event name and its JSON properties, passed unchanged.
        fire(PluginNode.AT_CALL_EXTEND_FUNCTION, act, "level_up", new JSONObject("{\"level\":3}"));
        is(TDAnalytics.calls, "track(level_up, {\"level\":3})");
        is(GravityEngineSDK.calls, "track(level_up, {\"level\":3})");
        assertEquals(2, count());
    }
}
