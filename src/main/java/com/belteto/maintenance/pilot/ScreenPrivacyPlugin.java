/*
 * Exposes the screen-privacy setting to the web layer as a Capacitor plugin: info reports the
 * current state, and configure validates, saves and applies a new value. Both resolve with the
 * same object built by state and run their work on the UI thread, where window flags are changed.
 */
package com.belteto.maintenance.pilot;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenPrivacy")
public class ScreenPrivacyPlugin extends Plugin {
  private JSObject state() {
    JSObject result = new JSObject();
    result.put("native", true);
    result.put("protectionEnabled", ScreenPrivacy.isProtected(getContext()));
    return result;
  }

  /** Devuelve el estado actual de la protección de pantalla. */
  @PluginMethod
  public void info(PluginCall call) {
    getActivity().runOnUiThread(() -> call.resolve(state()));
  }

  /** Guarda y aplica exactamente una preferencia: protectionEnabled. */
  @PluginMethod
  public void configure(PluginCall call) {
    Object value = call.getData().opt("protectionEnabled");
    // Rejects any payload with extra keys or a non-boolean value, e.g. {protectionEnabled: "true"}
    // or {protectionEnabled: true, x: 1}.
    if (call.getData().length() != 1 || !(value instanceof Boolean)) {
      call.reject("Preferencia de pantalla inválida.");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        ScreenPrivacy.save(getActivity(), (Boolean) value);
        call.resolve(state());
      } catch (RuntimeException ignored) {
        call.reject("No se pudo guardar la preferencia de pantalla. Revisá el estado antes de continuar.");
      }
    });
  }
}
