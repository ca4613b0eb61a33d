/*
 * Starts `MainActivity` under Robolectric and drives its plugins through the JavaScript interface
 * the web layer uses, then waits for the script the bridge evaluates in reply. `call` posts a
 * message with a unique callback id, and `reply` idles the main looper until the last evaluated
 * script carries that id. `reply` is also used on its own for calls whose answer only comes later,
 * after an activity result. `options` builds the options object from alternating keys and values.
 */
package com.belteto.maintenance.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and talks to its plugins the way the web layer does, through the bridge. */
final class Harness {
    /**
     * Shared by every call in the JVM, so callback ids never repeat between tests and a stale
     * reply is never mistaken for a new one.
     */
    private static int calls;

    static MainActivity start() {
        // Registers a current WebView package with Robolectric's WebView shadow before the
        // activity is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // `setup()` takes the activity through create, start and resume, so the bridge and its
        // WebView are ready when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one plugin call and returns the reply: success, and data or error. */
    static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options)
            throws Exception {
        // Ids run call-1, call-2 and so on; `reply` finds the answer by looking for this id.
        String id = "call-" + (++calls);
        WebView webView = activity.getBridge().getWebView();
        // Posts straight to the object registered as `androidBridge`, the same entry point the
        // page's JavaScript uses.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        return reply(activity, id);
    }

    static JSONObject reply(MainActivity activity, String id) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // Waits up to 1000 rounds of idling plus 10 ms sleeps, which gives background work in the
        // plugins time to post its reply.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script is inspected; the reply JSON is the text between its
            // first `(` and its last `)`.
            if (script != null && script.contains("\"callbackId\":\"" + id + "\""))
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            Thread.sleep(10);
        }
        // Raised when no matching reply appears within the waiting rounds.
        throw new AssertionError("No reply to " + id);
    }

    static JSONObject options(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        // Keys are at even positions and values at odd ones; an odd count runs past the end and
        // throws `ArrayIndexOutOfBoundsException`.
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }
}
