/*
 * Holds mutable login state in one lazily created instance. The fields are public, have no
 * locking, and are written by screens such as AccountLoginFragment.
 */
package com.fenrotec.manager;

/**
 * 登录状态
 */
public class LoginManager {

    private static LoginManager instance;

    /** 是否自动登录 */
    public boolean isAutoLogin;

    /** 登录方式："0" 令牌登录，"1" 账号密码登录 */
    public String loginType;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }
}
