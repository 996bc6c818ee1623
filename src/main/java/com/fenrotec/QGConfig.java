/*
 * Reads a manifest meta-data value by key by passing straight through to QGSdkUtils.getMetaData.
 */
package com.fenrotec;

import android.content.Context;

import com.fenrotec.utils.QGSdkUtils;

/**
 * SDK 配置
 */
public class QGConfig {

    /** 应用 manifest 中的 meta-data，数字也以文本返回 */
    public static String getMetaData(Context ctx, String key) {
        return QGSdkUtils.getMetaData(ctx, key);
    }
}
