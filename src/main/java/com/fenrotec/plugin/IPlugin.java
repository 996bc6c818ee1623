/*
 * A callback that PluginManager runs, with the node's arguments, for each node it was registered
 * on.
 */
package com.fenrotec.plugin;

/**
 * 插件：在插件节点被触发时调用
 */
public interface IPlugin {

    void callPlugin(Object... objects);
}
