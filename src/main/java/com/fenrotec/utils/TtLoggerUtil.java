/*
 * Sends one JSON log event to the ttLogger endpoint per log call. log copies the caller's fields,
 * writes the common device and channel fields on top, and posts the body asynchronously through
 * one shared OkHttpClient created on first use. Failures at any stage are only logged and never
 * reach the caller.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.util.Log;

import com.fenrotec.constant.Constant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * ttLogger 服务器上报工具。
 *
 * <p>后端：{@code POST /logger/ttLogger}。
 *
 * <p>调用方只负责把业务字段放进 HashMap；本工具自动补齐通用字段：
 * productCode / deviceId / oaid / sdk_version / channel_code / androidId。
 *
 * <p>网络失败只记录日志，不影响业务流程。
 */
public final class TtLoggerUtil {

    private static final String TAG = "quickgame.ttLogger";
    private static final String URL = Constant.HOST + "/logger/ttLogger";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Volatile so that the double-checked creation in getHttpClient publishes a fully built client
     * to other threads.
     */
    private static volatile OkHttpClient httpClient;

    private TtLoggerUtil() {
    }

    /**
     * All calls share this one client and its 10-second connect, read and write timeouts; the
     * inner null check stops two threads that both saw null from each building a client.
     */
    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (TtLoggerUtil.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * 上报一组业务事件字段；通用字段会自动注入，调用方无需重复传。
     *
     * @param context 上下文（用于取 deviceId / androidId，传 null 时这两字段留空字符串）
     * @param params  业务字段（key 冲突时通用字段覆盖业务值）
     */
    public static void log(Context context, HashMap<String, String> params) {
        try {
            JSONObject body = new JSONObject();

            // 调用方业务字段
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Entries with a null key are skipped and null values become empty strings, so
                    // a null or empty map yields a body with only the common fields.
                    if (e.getKey() == null) continue;
                    String v = e.getValue() == null ? "" : e.getValue();
                    body.put(e.getKey(), v);
                }
            }

            // 通用字段（缺则填空串，oaid 缺则填 "0"）
            String productCode = Constant.PRODUCT_ID == null ? "" : Constant.PRODUCT_ID;
            String deviceId = context == null ? "" : QGSdkUtils.getDeviceID(context);
            // Unlike the other common fields, a missing oaid is sent as "0" rather than as an
            // empty string.
            String oaid = Constant.OAID == null ? "0" : Constant.OAID;
            String androidId = context == null ? "" : QGSdkUtils.getAndroidID(context);

            // 通用字段覆盖同名业务字段
            body.put("productCode", productCode);
            body.put("deviceId", deviceId == null ? "" : deviceId);
            body.put("oaid", oaid);
            body.put("sdk_version", 6022);
            body.put("channel_code", Constant.CHANNEL_ID);
            body.put("androidId", androidId == null ? "" : androidId);

            String json = body.toString();
            Log.d(TAG, "ttLogger json=" + json);
            RequestBody rb = RequestBody.create(json, JSON);
            Request request = new Request.Builder()
                    .url(URL)
                    .post(rb)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // enqueue returns at once and the callbacks run on OkHttp's own threads, so log never
            // blocks on the network.
            getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "ttLogger failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String bodyStr = response.body() != null ? response.body().string() : "";
                        Log.d(TAG, "ttLogger code=" + response.code() + " body=" + bodyStr);
                    } finally {
                        // Closing in finally releases the connection even if reading the body
                        // throws.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "ttLogger build failed: " + e.getMessage());
        }
    }
}
