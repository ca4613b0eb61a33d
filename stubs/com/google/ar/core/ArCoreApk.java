/*
 * Stand-in for the ARCore client library, which no served registry offers and which needs the
 * ARCore service and a camera device. It reports a supported, installed device whose camera
 * always tracks and sees every image of the configured database.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.util.function.Consumer;

public class ArCoreApk {
    public enum Availability {
        UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_NOT_INSTALLED, SUPPORTED_INSTALLED;

        public boolean isSupported() { return name().startsWith("SUPPORTED"); }

        public boolean isUnknown() { return name().startsWith("UNKNOWN"); }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    public Availability checkAvailability(Context context) { return Availability.SUPPORTED_INSTALLED; }

    public void checkAvailabilityAsync(Context context, Consumer<Availability> callback) {
        callback.accept(checkAvailability(context));
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableUserDeclinedInstallationException {
        return InstallStatus.INSTALLED;
    }
}
