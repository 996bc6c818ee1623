/*
 * Answers the current user's uid and username from the login answer that DataManager keeps under
 * "userInfo", and the OAID from Constant.
 */
package com.fenrotec;

import com.fenrotec.constant.Constant;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;

/**
 * SDK 对外的当前用户信息
 */
public class QGManager {

    private static QGUserInfo userInfo() {
        return (QGUserInfo) DataManager.getInstance().getData("userInfo");
    }

    /** 当前登录用户的 uid，未登录时为 null */
    public static String getUID() {
        QGUserInfo info = userInfo();
        // Returns null both before any login and when the answer had no userdata object. A
        // userdata object without a uid field gives the empty string, because optString defaults
        // to it.
        return info == null || info.getUserdata() == null ? null : info.getUserdata().getUid();
    }

    /** 当前登录用户的用户名，未登录时为 null */
    public static String getUserName() {
        QGUserInfo info = userInfo();
        return info == null || info.getUserdata() == null ? null : info.getUserdata().getUsername();
    }

    public static String getOaid() {
        return Constant.OAID;
    }
}
