// Stand-in for the Gravity Engine SDK (not available here): the callback of
// GravityEngineSDK.logout.
package cn.gravity.android;

public interface LogoutCallback {

    void onFinish();
}
