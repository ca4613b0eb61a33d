/*
 * Sets up the Capacitor host activity: it registers the app's native plugins and applies
 * ScreenPrivacy before and after creation and again on every resume. It also routes the system
 * back action to the web page first, so an open dialog closes before the activity handles back.
 */
package com.belteto.maintenance.pilot;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    ScreenPrivacy.apply(this);
    // Plugins are registered before super.onCreate so that the bridge built there includes them.
    registerPlugin(OfflineStorePlugin.class);
    registerPlugin(AppUpdatesPlugin.class);
    registerPlugin(SpatialAnchorPlugin.class);
    registerPlugin(ScreenPrivacyPlugin.class);
    registerPlugin(WorkDocumentsPlugin.class);
    super.onCreate(savedInstanceState);
    ScreenPrivacy.apply(this);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Looks for an open dialog in three priority tiers: full-screen viewers first, then guided
        // or sector dialogs, then an expanded sector stage. It sends that dialog a cancelable
        // cancel event. evaluateJavascript hands back the result as JSON text, so a handled press
        // arrives as "true".
        bridge.getWebView().evaluateJavascript(
            "(function(){var d=document.querySelector('dialog.full-camera[open],dialog.manual-viewer[open],dialog.manual-removal[open],dialog.order-print[open]');if(!d)d=document.querySelector('dialog.guided-dialog[open],dialog.cloud-sector-dialog[open]');if(!d)d=document.querySelector('dialog.sector-stage.sector-expanded[open]');if(!d)return false;d.dispatchEvent(new Event('cancel',{cancelable:true}));return true;})()",
            result -> {
              // When no dialog was closed, this callback disables itself and dispatches back again
              // so the next handler or the default back behaviour runs. Without the disable, the
              // dispatch would re-enter this callback. It is then re-enabled for the next press.
              if (!"true".equals(result)) {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
              }
            });
      }
    });
  }

  @Override
  public void onResume() {
    ScreenPrivacy.apply(this);
    super.onResume();
  }
}
