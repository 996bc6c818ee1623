/*
 * The entry class of a plugin package; PluginManager creates it by class name and passes itself in
 * for registration.
 */
package com.fenrotec.plugin;

/**
 * 插件包的入口，在这里把插件注册到各个节点
 */
public interface IPluginInit {

    void registerPlugins(PluginManager manager);
}
