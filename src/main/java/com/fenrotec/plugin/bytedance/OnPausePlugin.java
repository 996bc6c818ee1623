/*
 * Tells the Kuaishou Turbo SDK the page paused, only when Kuaishou is enabled; OnResumePlugin
 * reports the matching resume.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import com.kwai.monitor.log.TurboAgent;
import com.fenrotec.plugin.IPlugin;

public class OnPausePlugin implements IPlugin {

    @Override
    public void callPlugin(Object... objects) {
        Activity activity = (Activity) objects[0];
        Log.d("qk.", "call ks OnPausePlugin");
        if (ThirdSdkSupportUtils.supportKuaishou(activity)) {
            TurboAgent.onPagePause();
        }
    }
}
