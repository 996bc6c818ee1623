/*
 * Login or registration outcomes that a caller can put among a plugin call's arguments.
 */
package com.fenrotec.plugin;

/**
 * 触发插件时带上的状态
 */
public enum PluginStatus {
    LOGIN_SUCCESS,
    REGIST_SUCCESS
}
