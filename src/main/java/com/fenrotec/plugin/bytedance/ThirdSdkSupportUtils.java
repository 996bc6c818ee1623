/*
 * Decides from manifest meta-data whether each optional SDK is set up. Every support check reads
 * its value through meta, which tries QGConfig first and QGSdkUtils second, then judges it with
 * isValidMeta. Because meta turns any missing, failing or rejected lookup into "0", and
 * isValidMeta rejects "0", a check is true only when one source gives a real value.
 */
package com.fenrotec.plugin.bytedance;

import android.content.Context;
import android.text.TextUtils;

import com.fenrotec.QGConfig;
import com.fenrotec.utils.QGSdkUtils;

/**
 * Tells from the manifest meta-data whether each optional third-party SDK is configured.
 * Missing or unfilled values count as "not configured".
 */
public final class ThirdSdkSupportUtils {

    /** meta-data key of the Gravity dry-run switch. */
    public static final String META_GRAVITY_DRY_RUN = "GN_isDryRun";

    private ThirdSdkSupportUtils() {}

    // ------------------------------------------------------------------
    // Placeholder / sentinel
    // ------------------------------------------------------------------

    /**
     * Returns false iff {@code value} is null / empty / "0" / an unfilled placeholder.
     */
    private static boolean isValidMeta(String value) {
        if (TextUtils.isEmpty(value)) return false;
        // "0" is also what meta returns when nothing is found, so rejecting it here makes enabled
        // false for missing keys.
        if ("0".equals(value)) return false;
        // Values containing braces are treated as placeholders
        if (value.contains("{")) return false;
        // Unsubstituted manifest placeholder
        if (value.startsWith("QK{{$")) return false;
        return true;
    }

    /** Fetch a meta value from {@code QGConfig}, falling back to {@code QGSdkUtils}; "0" if neither is valid. */
    private static String meta(Context ctx, String key) {
        if (ctx == null) return "0";
        // Each lookup is wrapped on its own, so a Throwable from the first source still lets the
        // second be tried; if QGConfig yields "0" and QGSdkUtils yields "123", the result is
        // "123".
        try {
            String v = QGConfig.getMetaData(ctx, key);
            if (isValidMeta(v)) return v;
        } catch (Throwable ignored) {}
        try {
            String v = QGSdkUtils.getMetaData(ctx, key);
            if (isValidMeta(v)) return v;
        } catch (Throwable ignored) {}
        return "0";
    }

    private static boolean enabled(Context ctx, String key) {
        return isValidMeta(meta(ctx, key));
    }

    // ------------------------------------------------------------------
    // Per-SDK support predicates
    // ------------------------------------------------------------------

    /** Gdt. */
    public static boolean supportGdt(Context ctx) {
        return enabled(ctx, "gdt_userActionSetId");
    }

    /** Kuaishou. */
    public static boolean supportKuaishou(Context ctx) {
        // The value must both pass isValidMeta and not start with the given prefix.
        String v = meta(ctx, "ks_appId");
        return isValidMeta(v) && !v.startsWith("QK{{$ks_a");
    }

    /** ShuShu: needs both app id and server url. */
    public static boolean supportShuShu(Context ctx) {
        // Both keys are looked up separately; if either resolves to "0" the SDK counts as
        // unsupported.
        return enabled(ctx, "shushu_appid") && enabled(ctx, "shushu_serverUrl");
    }

    /** Baidu. */
    public static boolean supportBaidu(Context ctx) {
        return enabled(ctx, "baidu_id");
    }

    /** Gravity. */
    public static boolean supportGravity(Context ctx) {
        return enabled(ctx, "access_token");
    }

    /** TapTap. */
    public static boolean supportTapTap(Context ctx) {
        return enabled(ctx, "TAP_ID");
    }

    /** ADP. */
    public static boolean supportAdp(Context ctx) {
        return enabled(ctx, "AD_APP_ID");
    }

    /** Whether the Gravity dry-run meta-data is set to "true". */
    public static boolean isGravityDryRun(Context ctx) {
        // Only a value equal to "true" in any letter case turns the switch on; a missing key comes
        // back as "0" and so gives false.
        return "true".equalsIgnoreCase(meta(ctx, META_GRAVITY_DRY_RUN));
    }

    /** Public accessor for the meta value. */
    public static String getMeta(Context ctx, String key) {
        return meta(ctx, key);
    }
}
