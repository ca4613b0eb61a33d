/*
 * Checks how `MainActivity` starts up and handles the back button. It checks which plugins the
 * bridge registers and that the screen is protected by default. It also switches that protection
 * through the `ScreenPrivacy` plugin, and checks back handling, where the answer from a page
 * script decides whether the activity finishes.
 */
package com.belteto.maintenance.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every listed plugin must be registered by name, and `FLAG_SECURE` must already be set when
     * the activity starts, before any call is made.
     */
    @Test public void startsTheBridgeWithEveryPluginAndProtectedScreen() {
        MainActivity activity = Harness.start();
        for (String name : new String[] {"OfflineStore", "AppUpdates", "SpatialAnchor",
                "ScreenPrivacy", "WorkDocuments"})
            assertNotNull(name, activity.getBridge().getPlugin(name));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The default update source comes from a string resource, which `AppUpdatesTest` expects
        // as the fallback.
        assertEquals("https://localhost/updates/manifest.json",
                activity.getString(R.string.nexo_default_update_source));
    }

    @Test public void screenPrivacyReportsAndSwitchesTheSecureFlag() throws Exception {
        MainActivity activity = Harness.start();
        JSONObject info = Harness.call(activity, "ScreenPrivacy", "info", new JSONObject());
        // Protection is reported as on, matching the flag set at start.
        assertTrue(info.toString(), info.getJSONObject("data").getBoolean("protectionEnabled"));
        // Turning protection off clears `FLAG_SECURE` on the window itself, not just the reported
        // setting.
        JSONObject off = Harness.call(activity, "ScreenPrivacy", "configure",
                Harness.options("protectionEnabled", false));
        assertTrue(off.toString(), off.getBoolean("success"));
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE);
        // A string where a boolean is expected is refused rather than converted.
        assertFalse(Harness.call(activity, "ScreenPrivacy", "configure",
                Harness.options("protectionEnabled", "no")).getBoolean("success"));
    }

    @Test public void backClosesAWebDialogFirstAndElseLeaves() {
        MainActivity activity = Harness.start();
        // A back press first asks the page, through evaluated JavaScript, whether a full-camera
        // dialog is open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        var webView = shadowOf(activity.getBridge().getWebView());
        assertTrue(webView.getLastEvaluatedJavascript().contains("dialog.full-camera[open]"));
        // The callback answer "true" means the page handled the press, so the activity must keep
        // running.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // On the second press, the answer "false" means nothing was open, so the activity
        // finishes.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
