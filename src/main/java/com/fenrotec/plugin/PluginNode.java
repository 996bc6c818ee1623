/*
 * The points in the SDK's flow at which PluginManager runs the plugins registered for that point.
 */
package com.fenrotec.plugin;

/**
 * SDK 触发插件的节点
 */
public enum PluginNode {
    ONAPPLICATION_ONCREATE,
    BEFORE_INIT,
    REGIST_SUCCESS,
    AFTER_LOGIN,
    SET_GAME_ROLE,
    BEFOER_CHANNEL_PAY,
    ON_PAUSE,
    ON_RESUME,
    AFTER_LOGOUT,
    AT_CALL_EXTEND_FUNCTION
}
