/*
 * Static helpers with no fields besides PREFS, which names the one private SharedPreferences file.
 * That file holds both the strings written by saveString and the generated id under "device_id",
 * so calling saveString with that key would replace the id. encryptAES and decryptAES undo each
 * other when given the same key. Encryption turns the text into UTF-8, runs the cipher and encodes
 * the result as Base64 without line breaks, and decryption does these steps in reverse.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDK 工具
 */
public class QGSdkUtils {

    private static final String PREFS = "qg_sdk";

    /** 应用 manifest 中的 meta-data，数字也以文本返回；没有时为 null */
    public static String getMetaData(Context ctx, String key) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all, and that case also
            // returns null.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNumeric(String str) {
        // Only ASCII digits pass, and at least one is needed: "007" gives true, while "-1", "1.5"
        // and null give false.
        return str != null && str.matches("[0-9]+");
    }

    /** 小写十六进制 MD5 */
    public static String getMD5Str(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns each byte into 0..255, so a negative byte still prints
                // as two digits, e.g. -1 prints as "ff". The result is always 32 characters long.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null str throws NullPointerException inside the try, so it also comes out as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static String encryptAES(String content, String key) throws Exception {
        byte[] out = aes(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the output on one line, and decryptAES decodes with the same flag.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decryptAES(String content, String key) throws Exception {
        byte[] out = aes(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(content, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    /** AES-128，密钥取 key 的前 16 字节，不足补 0 */
    private static Cipher aes(int mode, String key) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }

    public static void saveString(Context ctx, String key, String value) {
        // apply writes to disk in the background, but the preferences object keeps the value in
        // memory, so a getString right after it already sees the new value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context ctx, String key) {
        // Returns null for a key that was never saved.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    /** 当前网络：wifi 或 mobile，无网络为 none */
    public static String getNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Any connected type other than TYPE_WIFI, such as ethernet, is reported as "mobile".
        return info == null || !info.isConnected() ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /** 设备标识：首次生成后保存在本应用中 */
    public static String getDeviceID(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // The UUID lives only in this app's preferences, so clearing the app data or reinstalling
        // the app produces a new one.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static String getAndroidID(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
