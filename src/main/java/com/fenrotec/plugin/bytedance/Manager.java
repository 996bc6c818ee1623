/*
 * Entry point that registers one plugin instance per framework node with the PluginManager. The
 * nodes cover application create, init, register, login, role, pay, pause, resume, logout and
 * extend-function hooks. The TAG constant is the log tag shared by most plugins here.
 */
package com.fenrotec.plugin.bytedance;

import android.util.Log;

import com.fenrotec.plugin.IPluginInit;
import com.fenrotec.plugin.PluginManager;
import com.fenrotec.plugin.PluginNode;

/**
 * 用于对接三方sdk的数据收集
 */
public class Manager implements IPluginInit {

    public static final String TAG = "com.quickgame.plugin";

    /**
     * 这个接口内注册你的插件
     *
     * @param manager
     */
    @Override
    public void registerPlugins(PluginManager manager) {
        Log.d(Manager.TAG, "tt registerPlugins");

        // AfterInitPlugin is bound to the BEFORE_INIT node, so its SDK setup runs at that point.
        manager.registerPlugin(PluginNode.BEFORE_INIT, new AfterInitPlugin());    // 初始化之前
        manager.registerPlugin(PluginNode.AFTER_LOGIN, new AfterLoginPlugin());   // 登录之后
        manager.registerPlugin(PluginNode.REGIST_SUCCESS, new OnRegistPlugin());  // 注册成功
        manager.registerPlugin(PluginNode.SET_GAME_ROLE, new SetGameRolePlugin());// 设置角色
        manager.registerPlugin(PluginNode.BEFOER_CHANNEL_PAY, new OnPayPlugin()); // 发起支付
        manager.registerPlugin(PluginNode.ON_PAUSE, new OnPausePlugin());
        manager.registerPlugin(PluginNode.ON_RESUME, new OnResumePlugin());
        manager.registerPlugin(PluginNode.AFTER_LOGOUT, new LogoutPlugin());
        manager.registerPlugin(PluginNode.AT_CALL_EXTEND_FUNCTION, new ExtendFunc());
        manager.registerPlugin(PluginNode.ONAPPLICATION_ONCREATE, new OnApplicationOnCreate());
    }


}
