/*
 * Opens the bundled 3D models on the AR screen and uses their buttons, touch selection and parts
 * list. `open` launches through the bridge, builds `SpatialActivity` from the started intent and
 * stops the view's own GL thread, so the test thread plays that role. From then on, `frame()` must
 * follow every action, because it runs the queued GL events, draws, and lets the UI catch up.
 * `close` finishes the screen and returns the deferred reply for the call `open` started.
 */
package com.belteto.maintenance.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Opens the bundled models on the AR screen and works their controls as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SpatialModelTest {
    /**
     * JUnit creates a fresh instance for each test, so these start null and each test calls `open`
     * exactly once.
     */
    private MainActivity main;
    private String callId;
    private Intent intent;
    private SpatialActivity spatial;
    private SpatialRenderer renderer;

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Launches the model through the bridge and starts the AR screen on its intent. */
    private void open(String method, String modelId, String markerId) throws Exception {
        // The method name doubles as the callback id, so `close` can find the reply with `callId`.
        callId = method;
        main = Harness.start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MessageHandler handler = (MessageHandler)
                shadowOf(main.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", method)
                .put("pluginId", "SpatialAnchor").put("methodName", method)
                .put("options", Harness.options("modelId", modelId, "markerId", markerId,
                        "expiresAt", System.currentTimeMillis() + 300_000)).toString());
        // Relies on `intent` being null on entry, and stops polling as soon as the started intent
        // appears.
        for (int i = 0; i < 500 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
            if (started != null) intent = started.intent; else Thread.sleep(10);
        }
        spatial = Robolectric.buildActivity(SpatialActivity.class, intent).setup().get();
        renderer = (SpatialRenderer) field(spatial, "renderer");
        // The test thread stands in for the GL thread, so the view's own one is stopped.
        Object thread = field(field(spatial, "surface"), "mGLThread");
        Method exit = thread.getClass().getDeclaredMethod("requestExitAndWait");
        exit.setAccessible(true);
        exit.invoke(thread);
        // After the thread stops, surface setup and the first frame happen here, as the GL thread
        // would have done them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        frame();
    }

    /** Runs what the GL thread would: queued events, then one drawn frame. */
    @SuppressWarnings("unchecked")
    private void frame() throws Exception {
        Object thread = field(field(spatial, "surface"), "mGLThread");
        // Events queued for the GL thread land here, in the order they were queued, and they are
        // run before drawing so the frame sees their effects.
        List<Runnable> queue = (List<Runnable>) field(thread, "mEventQueue");
        while (!queue.isEmpty()) queue.remove(0).run();
        renderer.onDrawFrame(null);
        // Runs the view updates the renderer posted to the main thread, so labels read afterwards
        // are current.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String button) throws Exception {
        ((Button) field(spatial, button)).performClick();
        frame();
    }

    private String text(String view) throws Exception {
        return ((TextView) field(spatial, view)).getText().toString();
    }

    /** Pins the model on the tracked sheet, which unlocks its controls. */
    private void pin() throws Exception {
        // Pinning is offered only once the model has been located, which the status text confirms
        // first.
        assertEquals("Modelo localizado · tocá Fijar aquí con la hoja horizontal y quieta.", text("status"));
        click("pinModel");
        assertEquals("Fijada en este lugar", text("pinModel"));
        // Restore is enabled only after pinning, when there is a placement to return to.
        assertTrue(((Button) field(spatial, "restoreModel")).isEnabled());
    }

    private JSONObject close() throws Exception {
        // Same close as a back press: the cancelled result is delivered to `MainActivity` and the
        // deferred reply is read.
        spatial.finish();
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        return Harness.reply(main, callId);
    }

    @Test public void principalModelPinsResizesAndRestores() throws Exception {
        open("openPrincipal", "NEXO-PRINCIPAL-3D-V1", "NEXO-RA-01");
        assertEquals("Volver a ubicar", text("placeAgain"));
        pin();
        // One larger step takes the model from 30 to 35 cm, and restore sets it back to 30.
        click("largerModel");
        assertEquals("Maqueta: 35 cm de largo · no es escala 1:1", text("modelSize"));
        click("restoreModel");
        assertEquals("Maqueta: 30 cm de largo · no es escala 1:1", text("modelSize"));
        assertEquals("closed", close().getJSONObject("data").getString("status"));
    }

    @Test public void centrifugalModelExplodesAndPicksTheTappedPart() throws Exception {
        open("openCentrifugal", "TUIN-CENTRIFUGAL-3D-V1", "TUIN-RA-DESPIECE");
        pin();
        click("explodeModel");
        // After exploding, the same button offers to put the model back together.
        assertEquals("Armar", text("explodeModel"));
        // Clicking again toggles the view back before the tap below.
        click("explodeModel");
        // Taps where the model's centre is drawn, as the last frame's matrix puts it on screen.
        float[] centre = ((PrincipalMeshRenderer) field(renderer, "principalMesh")).center;
        float[] clip = new float[4];
        // Projects the model centre, with w set to 1, through the last frame's
        // model-view-projection matrix into clip space.
        Matrix.multiplyMV(clip, 0, (float[]) field(renderer, "mvp"), 0,
                new float[] {centre[0], centre[1], centre[2], 1f}, 0);
        // Dividing by w gives coordinates from -1 to 1, which are scaled to the 1080 by 1920
        // surface; y is flipped because screen y grows downward, so (0, 0) maps to (540, 960).
        float x = (clip[0] / clip[3] + 1f) * 540f, y = (1f - clip[1] / clip[3]) * 960f;
        GLSurfaceView surface = (GLSurfaceView) field(spatial, "surface");
        // A down and an up at the same point, 10 ms apart, make a tap that the next frame resolves
        // to a part.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        frame();
        // The prefix of the selected part's code depends on the model; "CP-0" belongs to this one.
        assertTrue(text("pieceSelection"), text("pieceSelection").startsWith("CP-0"));
        click("isolatePart");
        assertEquals("Conjunto", text("isolatePart"));
        assertEquals("closed", close().getJSONObject("data").getString("status"));
    }

    @Test public void assemblyPartIsChosenFromThePartsList() throws Exception {
        open("openAssembly", "TUIN-CHECK-VALVE-3D-V1", "TUIN-RA-DESPIECE");
        // The assembly model hides the size controls entirely.
        assertEquals(View.GONE, ((View) field(spatial, "sizeControls")).getVisibility());
        pin();
        click("pickPart");
        // The parts list opens as an `AlertDialog` whose list view is found by searching its
        // views.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals(11, list.getCount());
        // Selects the third entry, at position 2, which must become the displayed part and close
        // the dialog.
        list.performItemClick(list.getChildAt(2), 2, 2);
        frame();
        assertEquals("CV-003 · Tapa", text("pieceSelection"));
        assertFalse(dialog.isShowing());
        assertEquals("closed", close().getJSONObject("data").getString("status"));
    }

    /**
     * Searches depth first and returns the first `ListView` found, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
