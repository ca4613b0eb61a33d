/*
 * Tests the `SpatialAnchor` plugin, which opens `SpatialActivity` for a result and answers the
 * original call only after that activity closes. `launch` posts the call without waiting for a
 * reply and returns the intent the plugin started. The test then builds the AR screen from that
 * intent and drives its renderer by hand. When the screen is done, the test feeds the activity
 * result back to `MainActivity` and reads the deferred reply with `Harness.reply`. Launches that
 * are expired, too far in the future, or malformed are refused at once.
 */
package com.belteto.maintenance.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SpatialAnchorTest {
    /**
     * Builds a card snapshot that expires at the given time in milliseconds; the tests put it 5
     * minutes ahead to be accepted, and before now or 15 minutes ahead to be refused.
     */
    private static JSONObject snapshot(long expiresAt) throws Exception {
        return new JSONObject().put("markerId", "NEXO-RA-01").put("code", "P-201A")
                .put("name", "Booster A").put("state", "En servicio").put("scope", "Sala de bombas")
                .put("downloaded", "2026-12-24T10:00:00Z").put("expiresAt", expiresAt)
                .put("remaining", 0).put("orders", new JSONArray().put("OT-1 · Cambiar sello"));
    }

    /**
     * Reads a private field declared on the object's own class; fields inherited from a superclass
     * are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sends the launch and returns the started SpatialActivity intent. */
    private static Intent launch(MainActivity main, String id, String method, JSONObject options)
            throws Exception {
        // The call is not answered until the AR screen closes, so this posts directly instead of
        // waiting on `Harness.call`.
        MessageHandler handler = (MessageHandler)
                shadowOf(main.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "SpatialAnchor").put("methodName", method).put("options", options).toString());
        // Polls up to 500 times, 10 ms apart, for the startActivityForResult; peeking leaves the
        // started intent in the shadow's queue.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
            if (started != null) return started.intent;
            Thread.sleep(10);
        }
        throw new AssertionError("SpatialActivity not started");
    }

    @Test public void opensTheCardOnTheTrackedSheetAndResolvesClosed() throws Exception {
        MainActivity main = Harness.start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = launch(main, "open-1", "open",
                Harness.options("snapshot", snapshot(System.currentTimeMillis() + 300_000)));
        assertEquals(SpatialActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SpatialActivity> controller =
                Robolectric.buildActivity(SpatialActivity.class, intent).setup();
        SpatialActivity spatial = controller.get();
        // The renderer is driven on the test thread: one surface creation, a 1080 by 1920 size,
        // then two frames.
        SpatialRenderer renderer = (SpatialRenderer) field(spatial, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // Runs the UI work the frames posted, so the status text shows what the frames found.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Etiqueta localizada · tarjeta anclada. Movete suavemente; dejá la hoja quieta.",
                ((TextView) field(spatial, "status")).getText().toString());

        // A second launch while the screen is up is refused.
        assertFalse(Harness.call(main, "SpatialAnchor", "open",
                Harness.options("snapshot", snapshot(System.currentTimeMillis() + 300_000)))
                .getBoolean("success"));

        // Finishing the screen alone does not answer the call; the cancelled result has to reach
        // `MainActivity`.
        spatial.finish();
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // Uses the launch's own callback id, because this reply is only sent once the result
        // arrives.
        JSONObject closed = Harness.reply(main, "open-1");
        assertEquals("closed", closed.getJSONObject("data").getString("status"));
        // A plain close carries no `mode` key.
        assertFalse(closed.getJSONObject("data").has("mode"));
    }

    @Test public void theQrSwitchOfAScanClosesWithModeQr() throws Exception {
        MainActivity main = Harness.start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        long expires = System.currentTimeMillis() + 300_000;
        // A scan starts with an empty card list and an expiry 5 minutes ahead.
        Intent intent = launch(main, "scan-1", "scan",
                Harness.options("expiresAt", expires, "cards", new JSONArray()));
        SpatialActivity spatial = Robolectric.buildActivity(SpatialActivity.class, intent).setup().get();
        assertEquals("Esperando hoja RA-A, RA-B, RA-3D o RA-D…",
                ((TextView) field(spatial, "selected")).getText().toString());
        // The screen has not set any result before the user acts.
        Intent result = shadowOf(spatial).getResultIntent();
        assertEquals(null, result);
        ShadowActivity shadow = shadowOf(spatial);
        // The QR switch is taken to be the last child of the header that holds the `selected`
        // text.
        android.view.ViewGroup header = (android.view.ViewGroup)
                ((TextView) field(spatial, "selected")).getParent();
        header.getChildAt(header.getChildCount() - 1).performClick();
        assertTrue(spatial.isFinishing());
        // Passes on the code and intent the screen set, so the reply can report the QR mode.
        shadowOf(main).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        JSONObject closed = Harness.reply(main, "scan-1");
        assertEquals("qr", closed.getJSONObject("data").getString("mode"));
    }

    @Test public void refusesExpiredOrMalformedLaunches() throws Exception {
        MainActivity main = Harness.start();
        // One millisecond in the past is already expired.
        assertFalse(Harness.call(main, "SpatialAnchor", "open",
                Harness.options("snapshot", snapshot(System.currentTimeMillis() - 1)))
                .getBoolean("success"));
        // 15 minutes ahead is refused, while the 5 minutes used elsewhere is accepted, so the
        // allowed window ends somewhere in between.
        assertFalse(Harness.call(main, "SpatialAnchor", "open",
                Harness.options("snapshot", snapshot(System.currentTimeMillis() + 900_000)))
                .getBoolean("success"));
        // Valid values with one extra key are refused, so unknown options are rejected rather than
        // ignored.
        assertFalse(Harness.call(main, "SpatialAnchor", "openPrincipal", Harness.options(
                "modelId", "NEXO-PRINCIPAL-3D-V1", "markerId", "NEXO-RA-01",
                "expiresAt", System.currentTimeMillis() + 60_000, "extra", 1)).getBoolean("success"));
        // An unknown model id is refused even with a valid marker and expiry.
        assertFalse(Harness.call(main, "SpatialAnchor", "openAssembly", Harness.options(
                "modelId", "TUIN-UNKNOWN-3D", "markerId", "TUIN-RA-DESPIECE",
                "expiresAt", System.currentTimeMillis() + 60_000)).getBoolean("success"));
        JSONObject availability = Harness.call(main, "SpatialAnchor", "availability", new JSONObject());
        // The availability check succeeds without the camera permission these launches never
        // granted.
        assertTrue(availability.getJSONObject("data").getBoolean("installed"));
    }
}
