/*
 * Initializes the Baidu action SDK during application creation, using the id and key from
 * metadata, and leaves its privacy status at -1 until AfterInitPlugin sets it to 1.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Application;
import android.util.Log;

import com.baidu.mobads.action.BaiduAction;
import com.fenrotec.plugin.IPlugin;

class OnApplicationOnCreate implements IPlugin {
    @Override
    public void callPlugin(Object... objects) {

        // This hook receives the Application, not an Activity, as its first argument.
        Application app = (Application) objects[0];
        if (ThirdSdkSupportUtils.supportBaidu(app)) {
            try {
                String baiduIdStr = ThirdSdkSupportUtils.getMeta(app, "baidu_id");
                String baiduKey = ThirdSdkSupportUtils.getMeta(app, "baidu_key");
                BaiduAction.setPrintLog(true);
                // Long.parseLong throws on a missing or non-numeric baidu_id. The catch logs it,
                // and Baidu stays uninitialized.
                BaiduAction.init(app, Long.parseLong(baiduIdStr), baiduKey);
                BaiduAction.setActivateInterval(app, 7);
                // 隐私授权状态先设为 -1
                BaiduAction.setPrivacyStatus(-1);
            } catch (Exception e) {
                Log.e(Manager.TAG, "BaiduAction.init failed", e);
            }
        }
    }
}
