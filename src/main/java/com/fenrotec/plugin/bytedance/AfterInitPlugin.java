/*
 * Brings up each third-party analytics and attribution SDK that ThirdSdkSupportUtils reports as
 * enabled for the activity: Gravity Engine, GDT, Kuaishou Turbo, ThinkingData, Baidu and ADP,
 * mostly configured from values read with ThirdSdkSupportUtils.getMeta. callPlugin checks each SDK
 * in turn and sets it up inline or through a private helper. The Gravity Engine instance it
 * creates is kept in a public static field. The login, register, pay, logout and extend-function
 * plugins read that field and skip Gravity while it is null, so this plugin must run first for
 * Gravity events to be sent.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import cn.gravity.android.GEConfig;
import cn.gravity.android.GravityEngineSDK;
import cn.gravity.android.InitializeCallback;
import cn.thinkingdata.analytics.TDAnalytics;

import com.baidu.mobads.action.BaiduAction;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.qq.gdt.action.ChannelType;
import com.qq.gdt.action.GDTAction;
import com.fenrotec.QGManager;
import com.fenrotec.adp.ADP;
import com.fenrotec.constant.Constant;
import com.fenrotec.plugin.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 初始化各三方 SDK
 */
public class AfterInitPlugin implements IPlugin {

    /**
     * Shared Gravity Engine handle, assigned once by initGravity. It stays null when Gravity is
     * unsupported or setup throws before the assignment, and every reader checks for null.
     */
    public static GravityEngineSDK gravityEngineSDKInstance;


    @Override
    public void callPlugin(Object... objects) {
        Log.d(Manager.TAG, "call AfterInitPlugin");
        // The first argument must be an Activity. callPlugin has no try block, so a missing or
        // different argument throws here before any SDK is touched.
        Activity activity = (Activity) objects[0];
        Log.d(Manager.TAG, "call AfterInitPlugin, activity = " + activity);

        // Gravity Engine
        if (ThirdSdkSupportUtils.supportGravity(activity)) {
            // Gravity goes first because its attribution success callback reads ThinkingData IDs,
            // and ThinkingData is only initialized further down in this method.
            initGravity(activity);
        }

        // 广点通
        if (ThirdSdkSupportUtils.supportGdt(activity)) {
            String actionSetID = ThirdSdkSupportUtils.getMeta(activity, "gdt_userActionSetId");
            String appSecretKey = ThirdSdkSupportUtils.getMeta(activity, "gdt_appSecretKey");
            GDTAction.init(activity, actionSetID, appSecretKey, ChannelType.CHANNEL_TENCENT, Constant.CHANNEL_ID);
        }

        // turbo init
        if (ThirdSdkSupportUtils.supportKuaishou(activity)) {
            TurboConfig config = TurboConfig.TurboConfigBuilder.create(activity)
                    .setAppId(ThirdSdkSupportUtils.getMeta(activity, "ks_appId"))
                    .setAppName(ThirdSdkSupportUtils.getMeta(activity, "ks_appName"))
                    .setAppChannel(ThirdSdkSupportUtils.getMeta(activity, "ks_channel"))
                    .setEnableDebug(true)
                    .setOAIDProxy(new OAIDProxy() {
                        @Override
                        public String getOAID() {
                            // The OAID is fetched from QGManager each time the Turbo SDK asks for
                            // it, not captured when the config is built.
                            return QGManager.getOaid();
                        }
                    })
                    .build();
            TurboAgent.init(config);
            // Activation is reported right after init, on every callPlugin call where Kuaishou is
            // supported.
            TurboAgent.onAppActive();
        }

        //init ThinkingGame SDK.
        if (ThirdSdkSupportUtils.supportShuShu(activity)) {
            TDAnalytics.init(activity, ThirdSdkSupportUtils.getMeta(activity, "shushu_appid"), ThirdSdkSupportUtils.getMeta(activity, "shushu_serverUrl"));
            TDAnalytics.enableAutoTrack(63);
        }

        if (ThirdSdkSupportUtils.supportBaidu(activity)) {
            // OnApplicationOnCreate sets the Baidu privacy status to -1 when it initializes the
            // SDK; this sets it to 1 and supplies Constant.OAID.
            BaiduAction.setPrivacyStatus(1);
            BaiduAction.setOaid(Constant.OAID);
            BaiduAction.enableMarketReferrer(true);
        }

        // ADP
        if (ThirdSdkSupportUtils.supportAdp(activity)) {
            initAdp(activity);
        }

    }

    /**
     * ADP 初始化
     * @param activity 上下文
     */
    private void initAdp(Activity activity) {
        // Any exception from the metadata lookup or the ADP calls is logged and swallowed.
        try {
            String adpAppId = ThirdSdkSupportUtils.getMeta(activity, "AD_APP_ID");
            // 读取OAID，无值时用 Constant.OAID 兜底，仍无值则传 "0"
            String oaid = QGManager.getOaid();
            // Example: getOaid returns "" and Constant.OAID is null, so the first check yields
            // null and the second replaces it with "0". ADP therefore never receives a null or
            // empty OAID.
            if (oaid == null || oaid.isEmpty()) {
                oaid = Constant.OAID;
            }
            if (oaid == null || oaid.isEmpty()) {
                oaid = "0";
            }
            ADP.getInstance().init(activity, adpAppId, oaid);
            ADP.getInstance().active("", "", "");
        } catch (Exception e) {
            Log.e(Manager.TAG, "initAdp ex", e);
        }
    }

    /**
     * 初始化 Gravity Engine
     */
    private void initGravity(Activity activity) {
        try {
            if (activity == null) {
                return;
            }
            // Returns early when a handle already exists, so repeated callPlugin calls do not set
            // Gravity up a second time.
            if (gravityEngineSDKInstance != null) {
                return;
            }
            String accessToken = ThirdSdkSupportUtils.getMeta(activity, "access_token");
            String gnIsDebug = ThirdSdkSupportUtils.getMeta(activity, "GN_isDebug");
            // Only a case-insensitive "true" enables debug mode; a null or any other value gives
            // NORMAL.
            boolean isDebug = "true".equalsIgnoreCase(gnIsDebug);
            // 1. 初始化SDK配置
            GEConfig geConfig = GEConfig.getInstance(activity, accessToken);
            geConfig.setMode(isDebug ? GEConfig.ModeEnum.DEBUG : GEConfig.ModeEnum.NORMAL);
            // The static field is assigned before auto-track and attribution run. If either of
            // those throws, the handle stays set and later calls return at the check above without
            // retrying them.
            gravityEngineSDKInstance = GravityEngineSDK.setupAndStart(geConfig);

            // 2. 自动上报
            List<GravityEngineSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();
            eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_INSTALL);
            eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_END);
            eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_CRASH);
            eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_VIEW_SCREEN);
            eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_CLICK);
            gravityEngineSDKInstance.enableAutoTrack(eventTypeList);

            // 3. 初始化归因
            gravityEngineSDKInstance.initialize(
                    accessToken,
                    "",
                    "",
                    Constant.CHANNEL_ID,
                    new InitializeCallback() {
                        // On success, and only when ThinkingData is enabled, the ThinkingData
                        // account and distinct IDs are bound to Gravity so both SDKs refer to the
                        // same user.
                        @Override
                        public void onSuccess(final JSONObject attributionResult, final JSONObject originalAttributionResult) {
                            Log.d(Manager.TAG, "initialize onSuccess " + attributionResult + "\t" + originalAttributionResult);
                            if (ThirdSdkSupportUtils.supportShuShu(activity)) {
                                String accountID = TDAnalytics.getAccountId();
                                String distinctID = TDAnalytics.getDistinctId();
                                gravityEngineSDKInstance.bindTAThirdPlatform(accountID, distinctID);
                            }
                        }

                        @Override
                        public void onFailed(final String error, final JSONObject originalAttributionResult) {
                            // Failure is only logged; the handle stays in place and event tracking
                            // still goes through it.
                            Log.d(Manager.TAG, "initialize failed " + error + "\t" + originalAttributionResult);
                        }
                    },
                    "true".equalsIgnoreCase(ThirdSdkSupportUtils.getMeta(activity, "sync"))
            );
        } catch (Exception e) {
            Log.e(Manager.TAG, "initGravity ex", e);
        }
    }
}
