// Stand-in for the Gravity Engine SDK (not available here): the callback of
// GravityEngineSDK.dryRunEventWithCallback.
package cn.gravity.android;

import org.json.JSONObject;

public interface DryRunEventCallback {

    void onTrackPay(String mediaType, int payAmount, String traceId, JSONObject eventProperties);

    void onTrackKeyActive(String mediaType, String traceId, JSONObject eventProperties);

    void onEmpty(GravityEngineSDK.GEDryRunEventEmptyType type);

    void onFailed(String error);
}
