/*
 * Keeps a local screen-capture preference and mirrors it onto a window's FLAG_SECURE flag.
 * isProtected reads the stored value, falling back to a resource default when unset and to true
 * when reading throws. apply sets or clears the flag from that result, and save writes first and
 * only reapplies once the write succeeds.
 */
package com.belteto.maintenance.pilot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/** Protección de captura de pantalla (FLAG_SECURE) según una preferencia local. */
final class ScreenPrivacy {
  static final String STORE = "nexo-screen-privacy-v1";
  static final String KEY = "protected";

  private ScreenPrivacy() {}

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  static boolean defaultProtected(Context context) {
    return context.getResources().getBoolean(R.bool.screen_protection_default);
  }

  static boolean isProtected(Context context) {
    try {
      // The resource default is used only while KEY has never been written.
      return preferences(context).getBoolean(KEY, defaultProtected(context));
    } catch (RuntimeException ignored) {
      // Si el almacenamiento falla, se prefiere mantener la protección.
      return true;
    }
  }

  static void apply(Activity activity) {
    apply(activity, activity.getWindow());
  }

  static void apply(Activity activity, android.view.Window window) {
    if (isProtected(activity)) {
      window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  static void save(Activity activity, boolean enabled) {
    // commit() is synchronous and returns false on a failed write; throwing before apply leaves
    // the window flag unchanged.
    if (!preferences(activity).edit().putBoolean(KEY, enabled).commit()) {
      throw new IllegalStateException(
          "No se pudo guardar la preferencia de pantalla. No se cambió la protección.");
    }
    apply(activity);
  }
}
