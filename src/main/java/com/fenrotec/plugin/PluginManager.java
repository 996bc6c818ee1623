/*
 * Keeps a list of plugins for each node and runs them when the SDK reaches that node. The first
 * getInstance call creates the singleton and loads each class in PLUGIN_INITS by reflection. Each
 * of those classes needs a public no-argument constructor. Registration and the lookup in
 * callPlugin share the instance lock, but the plugins themselves run outside it.
 */
package com.fenrotec.plugin;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 插件管理：首次创建时按类名加载包内的插件包并注册，SDK 在各节点调用 callPlugin
 */
public class PluginManager {

    private static final String TAG = "quickgame.plugin";

    /** 插件包入口的类名，包内没有的跳过 */
    private static final String[] PLUGIN_INITS = {
            "com.fenrotec.plugin.bytedance.Manager"
    };

    private static PluginManager instance;

    private final Map<PluginNode, List<IPlugin>> plugins = new HashMap<PluginNode, List<IPlugin>>();

    private PluginManager() {
    }

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            // The instance is assigned before the loop, so a plugin init that calls getInstance
            // again gets this same object instead of starting another load.
            instance = new PluginManager();
            for (String name : PLUGIN_INITS) {
                try {
                    ((IPluginInit) Class.forName(name).newInstance()).registerPlugins(instance);
                } catch (ClassNotFoundException e) {
                    // A missing class only means that package isn't built in, so the remaining
                    // classes still load.
                    Log.d(TAG, "no plugin " + name);
                } catch (Exception e) {
                    Log.e(TAG, "register plugin " + name + " failed", e);
                }
            }
        }
        return instance;
    }

    public synchronized void registerPlugin(PluginNode node, IPlugin plugin) {
        List<IPlugin> list = plugins.get(node);
        if (list == null) {
            list = new ArrayList<IPlugin>();
            plugins.put(node, list);
        }
        list.add(plugin);
    }

    public void callPlugin(PluginNode node, Object... objects) {
        List<IPlugin> list;
        synchronized (this) {
            list = plugins.get(node);
            if (list == null) {
                return;
            }
            // The plugins run from a copy of the list, outside the lock. A plugin that registers
            // another plugin during the call therefore can't disturb this loop, and the new plugin
            // runs from the next call on.
            list = new ArrayList<IPlugin>(list);
        }
        for (IPlugin plugin : list) {
            Log.d(TAG, "callPlugin " + node + " -> " + plugin.getClass().getSimpleName());
            plugin.callPlugin(objects);
        }
    }
}
