/*
 * Logs the user out of ThinkingData and Gravity Engine when each is enabled. The Gravity logout
 * result is only written to the log by its callback.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import cn.gravity.android.LogoutCallback;
import cn.thinkingdata.analytics.TDAnalytics;

import com.fenrotec.plugin.IPlugin;

/**
 * 退出登录的回调
 */
public class LogoutPlugin implements IPlugin {

    @Override
    public void callPlugin(Object... objects) {
        Activity activity = (Activity) objects[0];
        if (ThirdSdkSupportUtils.supportShuShu(activity)){
            TDAnalytics.logout();
        }
        // The static Gravity handle is not cleared, so later register, login, pay or event calls
        // still go to the same instance.
        if (ThirdSdkSupportUtils.supportGravity(activity) && AfterInitPlugin.gravityEngineSDKInstance != null) {
            AfterInitPlugin.gravityEngineSDKInstance.logout(
                new LogoutCallback() {
                    @Override
                    public void onFinish() {
                        Log.d(Manager.TAG, "onFinish: logout");
                    }
                }
            );
        }
    }
}
