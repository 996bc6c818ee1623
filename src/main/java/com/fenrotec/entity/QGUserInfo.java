/*
 * Parses a login-style server answer once, in the constructor, into final fields: the top-level id
 * and message, and from the data object the token, the real-name and activation flags, the ad
 * report count and a nested UserData. HttpRequest builds it reflectively through its JSONObject
 * constructor. DataManager stores it under "userInfo", where QGManager and the login screens read
 * it.
 */
package com.fenrotec.entity;

import org.json.JSONObject;

/**
 * 服务器的登录应答，DataManager 以 "userInfo" 保存
 */
public class QGUserInfo {
    private final int id;
    private final String message;
    private final String authtoken;
    private final int checkrealname;
    private final int needActive;
    private final Integer adSdkTimes;
    private final UserData userdata;

    public QGUserInfo(JSONObject answer) {
        id = answer.optInt("id");
        message = answer.optString("message");
        JSONObject data = answer.optJSONObject("data");
        // An absent data object is replaced by an empty one, so the reads below fall back to their
        // defaults: empty strings and 0.
        if (data == null) {
            data = new JSONObject();
        }
        authtoken = data.optString("authtoken");
        checkrealname = data.optInt("checkrealname");
        needActive = data.optInt("needActive");
        // has() is checked first because optInt would turn a missing field into 0, which means
        // restricted. The null keeps an absent field distinct from a real 0.
        adSdkTimes = data.has("adSdkTimes") ? data.optInt("adSdkTimes") : null;
        JSONObject user = data.optJSONObject("userdata");
        // Stays null when the answer carries no userdata object; QGManager checks for this null
        // before reading the uid.
        userdata = user == null ? null : new UserData(user);
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthtoken() {
        return authtoken;
    }

    /** 1：需要实名认证 */
    public int getCheckrealname() {
        return checkrealname;
    }

    /** 1：账号需要激活 */
    public int getNeedActive() {
        return needActive;
    }

    /** 还可上报广告 SDK 的次数，0 为受限；应答没有该字段时为 null */
    public Integer getAdSdkTimes() {
        return adSdkTimes;
    }

    public UserData getUserdata() {
        return userdata;
    }

    /**
     * The user part of the answer. An isNewUser of 1 makes AccountLoginFragment fire
     * REGIST_SUCCESS before AFTER_LOGIN.
     */
    public static class UserData {
        private final String uid;
        private final String username;
        private final int isNewUser;

        UserData(JSONObject user) {
            uid = user.optString("uid");
            username = user.optString("username");
            isNewUser = user.optInt("isNewUser");
        }

        public String getUid() {
            return uid;
        }

        public String getUsername() {
            return username;
        }

        public int getIsNewUser() {
            return isNewUser;
        }
    }
}
