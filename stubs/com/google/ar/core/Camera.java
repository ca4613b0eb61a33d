/*
 * Stand-in for the ARCore client library, which no served registry offers and which needs the
 * ARCore service and a camera device. It reports a supported, installed device whose camera
 * always tracks and sees every image of the configured database.
 */
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    private final float aspect;

    Camera(float aspect) { this.aspect = aspect; }

    public TrackingState getTrackingState() { return TrackingState.TRACKING; }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, 60f, aspect, near, far);
    }

    /** The camera stays at the world origin, looking down -z. */
    public void getViewMatrix(float[] dest, int offset) {
        Matrix.setIdentityM(dest, offset);
    }
}
