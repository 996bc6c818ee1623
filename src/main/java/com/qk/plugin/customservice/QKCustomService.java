/*
 * Holds one WebView for the whole process. open creates it on first use, wires in the page's
 * JavaScript bridge and a load listener, and then starts ChatActivity, which can fetch the same
 * view through getWebView. isLoad turns true when any page finishes loading, and nothing shown
 * here sets it back to false.
 */
package com.qk.plugin.customservice;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qk.plugin.customservice.view.ChatActivity;

import app.jsbridge.AndroidJsInterface;

/**
 * Opens the customer-service chat and keeps the one WebView that the chat page lives in.
 */
public class QKCustomService {
    /** The chat page's address, set by the game before it opens the chat. */
    public static String URL = "about:blank";
    /** Name under which the page reaches AndroidJsInterface, e.g. qkAndroid.callAndroidFunction(msg). */
    private static final String JS_INTERFACE_NAME = "qkAndroid";

    private static QKCustomService instance;
    /** Set when the WebView has finished loading the page. */
    public boolean isLoad;
    private WebView webView;

    /**
     * The method is synchronized, so two threads calling it at once can't create two instances,
     * each with its own WebView.
     */
    public static synchronized QKCustomService getInstance() {
        if (instance == null) {
            instance = new QKCustomService();
        }
        return instance;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * The game calls this to open the chat. The WebView and its bridge are made once, with the
     * Activity that opened the chat first; later calls reuse them.
     */
    public void open(Activity activity) {
        if (webView == null) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            // JavaScript has to be enabled so that the page can call the bridge object registered
            // here under JS_INTERFACE_NAME.
            webView.addJavascriptInterface(new AndroidJsInterface(activity, webView), JS_INTERFACE_NAME);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.e("QKCustomService", "onPageFinished " + url);
                    // This runs for every page that finishes, including later navigations.
                    isLoad = true;
                }
            });
        }
        // Started from the given Activity without a new-task flag, so ChatActivity opens in that
        // Activity's task.
        activity.startActivity(new Intent(activity, ChatActivity.class));
    }
}
