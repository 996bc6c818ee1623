package com.fenrotec.constant;

/**
 * SDK 运行时设置，由 SDK 初始化时填写。
 */
public class Constant {

    /** SDK 服务器地址；示例与测试把它指向本机的替身服务器。 */
    public static String HOST = "http://127.0.0.1:" + System.getProperty("sdkserver.port", "18080");

    /** 渠道号 */
    public static String CHANNEL_ID = "";

    /** 设备 OAID，取不到时为 null */
    public static String OAID = null;

    /** 游戏版本号 */
    public static String VERSION_CODE = "";

    /** 产品编码 */
    public static String PRODUCT_ID = "";
}
