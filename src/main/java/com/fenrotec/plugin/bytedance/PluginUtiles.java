/*
 * Reads the current user from DataManager under the key "userInfo" to decide whether ad SDK
 * reporting is limited.
 */
package com.fenrotec.plugin.bytedance;

import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;

public class PluginUtiles {

    /**
     * 当前登录用户的广告 SDK 上报是否受限：登录应答的 adSdkTimes 为 0 时受限；
     * 未登录或应答没有该字段时不受限
     */
    public static boolean isLimit() {
        QGUserInfo info = (QGUserInfo) DataManager.getInstance().getData("userInfo");
        // The null check must come first, because comparing the boxed value with 0 unboxes it and
        // would throw on null.
        return info != null && info.getAdSdkTimes() != null && info.getAdSdkTimes() == 0;
    }
}
