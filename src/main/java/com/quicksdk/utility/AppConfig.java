/*
 * An eagerly created singleton that reads Constant.PRODUCT_ID on every call, so it always returns
 * that constant's current value.
 */
package com.quicksdk.utility;

import com.fenrotec.constant.Constant;

/**
 * 应用配置：产品编码保存在 Constant.PRODUCT_ID
 */
public class AppConfig
{
    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance()
    {
        return instance;
    }

    public String getProductCode()
    {
        return Constant.PRODUCT_ID;
    }
}
