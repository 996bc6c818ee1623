/*
 * Forwards a completed login to each enabled SDK: GDT, TapTap, ThinkingData, Gravity Engine and
 * ADP, using the user id from the third argument. All calls share one try block, so an exception
 * from one SDK skips the ones after it and is only logged.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;

import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;
import com.fenrotec.adp.ADP;
import com.fenrotec.plugin.IPlugin;
import com.taptap.sdk.core.TapTapEvent;

import org.json.JSONObject;

/**
 * 登录之后调用
 */
public class AfterLoginPlugin implements IPlugin {

    @Override
    public void callPlugin(Object... objects) {
        Log.d(Manager.TAG, "call tt AfterLoginPlugin");
        Activity activity = (Activity) objects[0];
        // objects[2] holds the uid; objects[1] is not read.
        String uid = (String) objects[2];

        try {
            if (ThirdSdkSupportUtils.supportGdt(activity)){
                // GDT login and user id are skipped while PluginUtiles.isLimit() is true.
                if(!PluginUtiles.isLimit()) {
                    ActionUtils.onLogin("quickgame", true);
                    GDTAction.setUserUniqueId(uid);
                }
            }
            if (ThirdSdkSupportUtils.supportTapTap(activity)){
                TapTapEvent.setUserId(uid, new JSONObject());
            }
            if (ThirdSdkSupportUtils.supportShuShu(activity)){
                TDAnalytics.login(uid);
            }
            if (ThirdSdkSupportUtils.supportGravity(activity)) {
                // Gravity is skipped if AfterInitPlugin has not created its instance.
                if (AfterInitPlugin.gravityEngineSDKInstance != null) {
                    AfterInitPlugin.gravityEngineSDKInstance.trackLoginEvent();
                }
            }
            if (ThirdSdkSupportUtils.supportAdp(activity)) {
                // The same uid fills both ADP account arguments.
                ADP.getInstance().account(uid, uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("quickgame", "AfterLoginPlugin ex");
        }
    }
}
