// Stand-in for the Gravity Engine SDK (not available here): each call is logged (tag "Gravity")
// and kept as one line in `calls`. trackPayEvent hands back a new trace id (a UUID) and keeps its
// pay amount (fen); initialize answers on the main thread; a dry run answers synchronously with onTrackPay for each media set through
// setDryRunMedia, onEmpty when none is set, and onFailed for an unknown trace id.
package cn.gravity.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class GravityEngineSDK {

    private static final String TAG = "Gravity";

    /** Each call as one line, e.g. "trackPayEvent(650, CNY, order1, order1, quickgame)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The media a dry run answers for; empty means no media. */
    private static volatile List<String> dryRunMedia = Collections.emptyList();

    public enum AutoTrackEventType {
        APP_INSTALL,
        APP_END,
        APP_CRASH,
        APP_VIEW_SCREEN,
        APP_CLICK
    }

    public enum GEDryRunEventEmptyType {
        NO_MEDIA
    }

    /** Pay amount in fen of each trace id trackPayEvent handed out. */
    private final Map<String, Integer> payAmounts = Collections.synchronizedMap(new HashMap<String, Integer>());

    private GravityEngineSDK() {
    }

    /** Sets the media the following dry runs answer for; no arguments clears them. */
    public static void setDryRunMedia(String... media) {
        dryRunMedia = Arrays.asList(media.clone());
    }

    public static GravityEngineSDK setupAndStart(GEConfig config) {
        record("setupAndStart", config.context.getClass().getSimpleName(), config.accessToken, config.mode);
        return new GravityEngineSDK();
    }

    public void enableAutoTrack(List<AutoTrackEventType> eventTypeList) {
        record("enableAutoTrack", eventTypeList);
    }

    /**
     * Answers onSuccess with small results made from the channel it was handed, later on the main
     * thread, as the attribution answer comes from the network.
     */
    public void initialize(String accessToken, String extra1, String extra2, String channel,
                           final InitializeCallback callback, boolean sync) {
        record("initialize", accessToken, extra1, extra2, channel, sync);
        final JSONObject attributionResult = new JSONObject();
        final JSONObject originalAttributionResult = new JSONObject();
        try {
            attributionResult.put("channel", channel);
            originalAttributionResult.put("channel", channel);
            originalAttributionResult.put("sync", sync);
        } catch (Exception e) {
            callback.onFailed(e.getMessage(), originalAttributionResult);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(attributionResult, originalAttributionResult);
            }
        });
    }

    public void bindTAThirdPlatform(String accountId, String distinctId) {
        record("bindTAThirdPlatform", accountId, distinctId);
    }

    public void trackLoginEvent() {
        record("trackLoginEvent");
    }

    public void trackRegisterEvent() {
        record("trackRegisterEvent");
    }

    /** Returns a new trace id for this pay. */
    public String trackPayEvent(int payAmount, String payType, String orderId, String payReason, String payMethod) {
        record("trackPayEvent", payAmount, payType, orderId, payReason, payMethod);
        String traceId = UUID.randomUUID().toString();
        payAmounts.put(traceId, payAmount);
        return traceId;
    }

    public void dryRunEventWithCallback(String traceId, JSONObject properties, DryRunEventCallback callback) {
        record("dryRunEventWithCallback", traceId, properties);
        Integer payAmount = payAmounts.get(traceId);
        if (payAmount == null) {
            callback.onFailed("unknown trace id");
            return;
        }
        List<String> media = dryRunMedia;
        if (media.isEmpty()) {
            callback.onEmpty(GEDryRunEventEmptyType.NO_MEDIA);
            return;
        }
        for (String m : media) {
            callback.onTrackPay(m, payAmount, traceId, properties);
        }
    }

    public void logout(LogoutCallback callback) {
        record("logout");
        callback.onFinish();
    }

    public void track(String eventName, JSONObject properties) {
        record("track", eventName, properties);
    }

    private static void record(String method, Object... args) {
        String line = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ")"));
        calls.add(line);
        Log.d(TAG, line);
    }
}
