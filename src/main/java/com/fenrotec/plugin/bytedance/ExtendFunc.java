/*
 * Forwards a custom event to ThinkingData and to Gravity Engine, each only when enabled. The event
 * is named by the second argument, and the third holds a JSONObject of properties. No exceptions
 * are caught, so a wrong argument type reaches the caller.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;

import cn.thinkingdata.analytics.TDAnalytics;

import com.fenrotec.plugin.IPlugin;

import org.json.JSONObject;

/**
 * 扩展函数：转发自定义事件
 */
public class ExtendFunc implements IPlugin {

    public ExtendFunc() {

    }

    @Override
    public void callPlugin(Object... objects) {
        Activity activity = (Activity) objects[0];
        String eventName = (String) objects[1];
        JSONObject eventInfo = (JSONObject) objects[2];
        if (ThirdSdkSupportUtils.supportShuShu(activity)){
            TDAnalytics.track(eventName, eventInfo);
        }
        // Gravity is skipped until AfterInitPlugin has created its instance.
        if (ThirdSdkSupportUtils.supportGravity(activity) && AfterInitPlugin.gravityEngineSDKInstance != null) {
            AfterInitPlugin.gravityEngineSDKInstance.track(eventName, eventInfo);
        }
    }
}
