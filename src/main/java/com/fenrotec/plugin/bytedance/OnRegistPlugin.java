/*
 * Reports a successful registration to each enabled SDK: GDT, Kuaishou Turbo, Baidu, ThinkingData
 * and Gravity Engine. The uid from the third argument goes only into the Baidu payload, while
 * ThinkingData records QGManager.getUID() instead. One try block covers all calls, so an exception
 * skips the remaining SDKs and is only logged.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;

import com.baidu.mobads.action.BaiduAction;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.ActionUtils;
import com.fenrotec.QGManager;
import com.fenrotec.plugin.IPlugin;

import org.json.JSONObject;

/**
 * 注册成功后调用
 */
public class OnRegistPlugin implements IPlugin {

    @Override
    public void callPlugin(Object... objects) {
        Log.d(Manager.TAG, "call tt RegistPlugin");
        Activity activity = (Activity) objects[0];
        String uid = (String) objects[2];

        try {
            // Built before the checks so Baidu's REGISTER action carries the uid; it goes unused
            // when Baidu is off.
            JSONObject jsobj = new JSONObject();
            jsobj.put("uid", uid);
            if (ThirdSdkSupportUtils.supportGdt(activity)) {
                ActionUtils.onRegister("quickgame", true);
            }
            if (ThirdSdkSupportUtils.supportKuaishou(activity)) {
                TurboAgent.onRegister();
            }
            if (ThirdSdkSupportUtils.supportBaidu(activity)) {
                BaiduAction.logAction("REGISTER", jsobj);
            }
            if (ThirdSdkSupportUtils.supportShuShu(activity)) {
                JSONObject shusobj = new JSONObject();
                shusobj.put("user", QGManager.getUID());
                TDAnalytics.track("regist", shusobj);
            }
            if (ThirdSdkSupportUtils.supportGravity(activity)) {
                // Skipped if AfterInitPlugin has not created the Gravity instance.
                if (AfterInitPlugin.gravityEngineSDKInstance != null) {
                    AfterInitPlugin.gravityEngineSDKInstance.trackRegisterEvent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("quickgame", "OnRegistPlugin ex");
        }
    }
}
