// Stand-in for the Gravity Engine SDK (not available here): the callback of
// GravityEngineSDK.initialize (attribution).
package cn.gravity.android;

import org.json.JSONObject;

public interface InitializeCallback {

    void onSuccess(JSONObject attributionResult, JSONObject originalAttributionResult);

    void onFailed(String error, JSONObject originalAttributionResult);
}
