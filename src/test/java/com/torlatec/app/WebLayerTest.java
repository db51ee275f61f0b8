/*
 * Starts MainActivity as a device does and talks to its plugins only as Capacitor's JavaScript
 * does: a JSON message to the WebView's "androidBridge" interface, the reply read back from the
 * JavaScript the bridge evaluates in the WebView.
 */
package com.torlatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public abstract class WebLayerTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int callbackId;
    private String lastScript;

    protected void start() {
        // The device's part: a WebView package, without which Capacitor refuses to start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Sends pluginId.methodName(options) from the web layer and returns its callback id. */
    protected String send(String pluginId, String methodName, String options) {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return id;
    }

    /** The next message the bridge hands to window.Capacitor.fromNative, waiting up to 5 s. */
    protected JSONObject nextMessage() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
            String script = webView.getLastEvaluatedJavascript();
            // Each evaluation builds a new string, so a new reference is a new script; only
            // fromNative carries plugin replies and events.
            if (script != null && script != lastScript) {
                lastScript = script;
                if (script.startsWith("window.Capacitor.fromNative(")) {
                    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                }
            }
        }
        throw new AssertionError("no message from the bridge");
    }

    /** Calls a plugin method and returns the bridge's reply. */
    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        send(pluginId, methodName, options);
        return nextMessage();
    }
}
