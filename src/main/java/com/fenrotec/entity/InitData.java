/*
 * Keeps the origPwd flag from the data object of the SDK init answer.
 */
package com.fenrotec.entity;

import org.json.JSONObject;

/**
 * SDK 初始化应答，DataManager 以 "initData" 保存
 */
public class InitData {
    private final int origPwd;

    public InitData(JSONObject answer) {
        JSONObject data = answer.optJSONObject("data");
        // A missing data object or field gives 0, so AccountLoginFragment then sends the password
        // as MD5.
        origPwd = data == null ? 0 : data.optInt("origPwd");
    }

    /** 1：登录时发送原始密码，否则发送 MD5 */
    public int getOrigPwd() {
        return origPwd;
    }
}
