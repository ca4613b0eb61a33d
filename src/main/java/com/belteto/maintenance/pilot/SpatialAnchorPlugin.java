/*
 * Connects the web layer to the native AR screen. availability reports ARCore support. Each launch
 * method turns its call data into a SpatialPayload or SpatialScene, confirms ARCore support,
 * stores the result in SpatialLaunch under a fresh key, and starts SpatialActivity with that key
 * as the launchKey extra. The opening flag and the single SpatialLaunch slot are the shared state:
 * a launch sets both, and the closed callback or any launch failure clears both, so only one
 * spatial session can be pending at a time.
 */
package com.belteto.maintenance.pilot;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.ar.core.ArCoreApk;

@CapacitorPlugin(name = "SpatialAnchor")
public class SpatialAnchorPlugin extends Plugin {
    /**
     * True from the moment a launch passes validation until closed runs. Every launch method
     * checks it first, so a second request while SpatialActivity is up is rejected instead of
     * replacing the stored scene.
     */
    private boolean opening;

    /**
     * Uses the asynchronous ARCore check and resolves from its callback with three flags. For
     * example, SUPPORTED_NOT_INSTALLED gives supported true and installed false. A status that is
     * still being determined gives checking true, so the caller can ask again later.
     */
    @PluginMethod public void availability(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                ArCoreApk.getInstance().checkAvailabilityAsync(getContext(), status -> {
                    JSObject out = new JSObject();
                    out.put("supported", status.isSupported());
                    out.put("installed", status == ArCoreApk.Availability.SUPPORTED_INSTALLED);
                    out.put("checking", status.isUnknown());
                    call.resolve(out);
                });
            } catch (Exception e) {
                // Reached only when starting the check throws synchronously; a check that
                // completes always resolves rather than rejects.
                call.reject("No se pudo comprobar la RA. Podés seguir con el visor QR.");
            }
        });
    }

    /**
     * Launches a single-card session from a snapshot object. SpatialPayload.parse enforces the
     * NEXO-RA-01 marker, field limits and an expiry at most ten minutes ahead of the current time.
     */
    @PluginMethod public void open(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (opening) { call.reject("Ya hay una sesión espacial abierta."); return; }
            try {
                SpatialPayload p = SpatialPayload.parse(call.getObject("snapshot"),
                        System.currentTimeMillis());
                // The synchronous check is used here, so an unknown or still-checking status
                // counts as unsupported and the launch is rejected instead of waiting.
                if (!ArCoreApk.getInstance().checkAvailability(getContext()).isSupported())
                    throw new IllegalArgumentException("RA no disponible; volvé a comprobar compatibilidad.");
                // The flag is set only after every validation has passed; steps that can still
                // throw afterwards are undone by the catch block.
                opening = true;
                String key = SpatialLaunch.offer(p);
                Intent intent = new Intent(getContext(), SpatialActivity.class);
                intent.putExtra("launchKey", key);
                // "closed" names the @ActivityCallback method below, which receives this call back
                // when SpatialActivity finishes.
                startActivityForResult(call, intent, "closed");
            } catch (Exception e) {
                opening = false;
                // Removes a scene that may already have been stored before startActivityForResult
                // failed, so no key stays usable without a running activity.
                SpatialLaunch.clear();
                call.reject("No se pudo abrir la RA espacial. Revisá compatibilidad y "
                        + "vigencia de la copia; el visor QR sigue disponible.");
            }
        });
    }

    /**
     * Runs for every result, including a cancel, and ignores the result code. It releases the flag
     * and empties the slot, even if SpatialActivity has already taken the scene. It resolves only
     * when the saved call still exists, and adds mode "qr" when the activity returned nextMode
     * "qr".
     */
    @ActivityCallback private void closed(PluginCall call, ActivityResult result) {
        opening = false;
        SpatialLaunch.clear();
        if (call != null) {
            JSObject out = new JSObject();
            out.put("status", "closed");
            if (result.getData() != null &&
                    "qr".equals(result.getData().getStringExtra("nextMode")))
                out.put("mode", "qr");
            call.resolve(out);
        }
    }

    /**
     * Passes the whole call data to SpatialScene.parseScan, which requires exactly the expiresAt
     * and cards keys and builds a multi-marker scanning scene.
     */
    @PluginMethod public void scan(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (opening) { call.reject("Ya hay una sesión espacial abierta."); return; }
            try {
                SpatialScene scene = SpatialScene.parseScan(call.getData(),
                        System.currentTimeMillis());
                if (!ArCoreApk.getInstance().checkAvailability(getContext()).isSupported())
                    throw new IllegalArgumentException();
                opening = true;
                String key = SpatialLaunch.offerScene(scene);
                Intent intent = new Intent(getContext(), SpatialActivity.class);
                intent.putExtra("launchKey", key);
                startActivityForResult(call, intent, "closed");
            } catch (Exception e) {
                opening = false;
                SpatialLaunch.clear();
                call.reject("No se pudo abrir la cámara RA. Revisá compatibilidad, "
                        + "permiso y vigencia de la copia. Podés reintentar sin salir de este modo.");
            }
        });
    }

    /**
     * Requires exactly three keys in the call data (modelId, markerId, expiresAt); any extra or
     * missing key rejects. getLong can return null, and SpatialPayload.principal accepts it as a
     * Long for the policy to judge.
     */
    @PluginMethod public void openPrincipal(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (opening) { call.reject("Ya hay una sesión espacial abierta."); return; }
            try {
                if (call.getData().length() != 3) throw new IllegalArgumentException();
                SpatialPayload p = SpatialPayload.principal(call.getString("modelId"),
                        call.getString("markerId"), call.getLong("expiresAt"),
                        System.currentTimeMillis());
                if (!ArCoreApk.getInstance().checkAvailability(getContext()).isSupported())
                    throw new IllegalArgumentException();
                opening = true;
                String key = SpatialLaunch.offer(p);
                Intent intent = new Intent(getContext(), SpatialActivity.class);
                intent.putExtra("launchKey", key);
                startActivityForResult(call, intent, "closed");
            } catch (Exception e) {
                opening = false;
                SpatialLaunch.clear();
                call.reject("No se pudo abrir la maqueta en RA. Comprobá compatibilidad "
                        + "y vigencia; el visor 3D sigue disponible.");
            }
        });
    }

    /**
     * Same launch path as openPrincipal, but validated by the centrifugal model policy; the
     * resulting payload is keyed to the TUIN-RA-DESPIECE marker.
     */
    @PluginMethod public void openCentrifugal(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (opening) { call.reject("Ya hay una sesión espacial abierta."); return; }
            try {
                if (call.getData().length() != 3) throw new IllegalArgumentException();
                SpatialPayload p = SpatialPayload.centrifugal(call.getString("modelId"),
                        call.getString("markerId"), call.getLong("expiresAt"),
                        System.currentTimeMillis());
                if (!ArCoreApk.getInstance().checkAvailability(getContext()).isSupported())
                    throw new IllegalArgumentException();
                opening = true;
                String key = SpatialLaunch.offer(p);
                Intent intent = new Intent(getContext(), SpatialActivity.class);
                intent.putExtra("launchKey", key);
                startActivityForResult(call, intent, "closed");
            } catch (Exception e) {
                opening = false;
                SpatialLaunch.clear();
                call.reject("No se pudo abrir el despiece en RA. Revisá compatibilidad, "
                        + "permiso de cámara y vigencia del acceso.");
            }
        });
    }

    /**
     * Same launch path, validated through ReviewedAssembly.validate, which chooses the assembly
     * definition carried in the payload.
     */
    @PluginMethod public void openAssembly(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (opening) { call.reject("Ya hay una sesión espacial abierta."); return; }
            try {
                if (call.getData().length() != 3) throw new IllegalArgumentException();
                SpatialPayload p = SpatialPayload.library(call.getString("modelId"),
                        call.getString("markerId"), call.getLong("expiresAt"),
                        System.currentTimeMillis());
                if (!ArCoreApk.getInstance().checkAvailability(getContext()).isSupported())
                    throw new IllegalArgumentException();
                opening = true;
                String key = SpatialLaunch.offer(p);
                Intent intent = new Intent(getContext(), SpatialActivity.class);
                intent.putExtra("launchKey", key);
                startActivityForResult(call, intent, "closed");
            } catch (Exception e) {
                opening = false;
                SpatialLaunch.clear();
                call.reject("No se pudo abrir el conjunto en RA. Revisá compatibilidad, "
                        + "cámara y acceso vigente.");
            }
        });
    }

    /**
     * Empties the launch slot when the plugin is destroyed so a stored scene cannot outlive it;
     * the opening flag is not touched here.
     */
    @Override protected void handleOnDestroy() {
        SpatialLaunch.clear();
        super.handleOnDestroy();
    }
}
