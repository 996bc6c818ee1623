/*
 * On each resume, logs a GDT START_APP action and tells Kuaishou Turbo the page resumed, each only
 * when that SDK is enabled. OnPausePlugin reports the matching pause.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;
import com.fenrotec.plugin.IPlugin;

public class OnResumePlugin implements IPlugin {

    @Override
    public void callPlugin(Object... objects) {
        Activity activity = (Activity) objects[0];
        Log.d("qk.", "call tt onResumePlugin");
        if (ThirdSdkSupportUtils.supportGdt(activity)) {
            GDTAction.logAction("START_APP");
        }
        if (ThirdSdkSupportUtils.supportKuaishou(activity)) {
            TurboAgent.onPageResume();
        }
    }
}
