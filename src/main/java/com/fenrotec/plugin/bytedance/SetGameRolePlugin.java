/*
 * Forwards the game's current role to the ADP SDK. callPlugin expects an Activity and a
 * QGRoleInfo, stops early on bad arguments or when PluginUtiles reports a limit, and calls ADP
 * only when ThirdSdkSupportUtils finds AD_APP_ID configured.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import com.fenrotec.QGManager;
import com.fenrotec.adp.ADP;
import com.fenrotec.entity.QGRoleInfo;
import com.fenrotec.plugin.IPlugin;

public class SetGameRolePlugin implements IPlugin {

    /**
     * Overwritten on every call, so these hold the arguments of the latest call only.
     */
    private QGRoleInfo roleInfo = null;
    private Activity activity = null;

    @Override
    public void callPlugin(Object... args) {
        Log.d(Manager.TAG, "call tt SetGameRolePlugin");

        if (args == null || args.length < 2) {
            Log.d(Manager.TAG, "SetGameRolePlugin args invalid");
            return;
        }

        // The casts sit outside the try, so an argument of another type throws to the caller
        // instead of being logged.
        activity = (Activity) args[0];
        roleInfo = (QGRoleInfo) args[1];

        if (activity == null || roleInfo == null) {
            Log.d(Manager.TAG, "无法获取到roleInfo中的数据");
            return;
        }

        if (PluginUtiles.isLimit()) {
            Log.d(Manager.TAG, "SetGameRolePlugin skipped by adSdkTimes limit");
            return;
        }

        try {
            if (ThirdSdkSupportUtils.supportAdp(activity)) {
                // A missing uid or user name is sent as an empty string, while the role fields go
                // through exactly as the QGRoleInfo returns them.
                String uid = QGManager.getUID();
                String username = QGManager.getUserName();
                ADP.getInstance().role(
                        uid != null ? uid : "",
                        username != null ? username : "",
                        roleInfo.getRoleId(), roleInfo.getRoleName(),
                        roleInfo.getServerName(), roleInfo.getRoleLevel(),
                        roleInfo.getVipLevel(), roleInfo.getBalance());
            }
        } catch (Exception e) {
            Log.e(Manager.TAG, "SetGameRolePlugin ADP ex", e);
        }
    }

}
