/*
 * Flattens the event's JSON properties into a string map, adds the event name, and hands the map
 * to TtLoggerUtil.log.
 */
package com.fenrotec.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 事件上报，经 TtLoggerUtil 上传
 */
public class EventReporter {

    public static void reportEvent(Context ctx, String eventName, JSONObject properties) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives nested objects and numbers as their text, e.g. 3 becomes "3".
                params.put(key, properties.optString(key));
            }
        }
        // This goes in after the properties, so a property named "event" is replaced by eventName.
        params.put("event", eventName);
        TtLoggerUtil.log(ctx, params);
    }
}
