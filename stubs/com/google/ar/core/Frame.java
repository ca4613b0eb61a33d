/*
 * Stand-in for the ARCore client library, which no served registry offers and which needs the
 * ARCore service and a camera device. It reports a supported, installed device whose camera
 * always tracks and sees every image of the configured database.
 */
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Frame {
    private final long timestamp;
    private final Camera camera;

    Frame(long timestamp, Camera camera) {
        this.timestamp = timestamp;
        this.camera = camera;
    }

    public long getTimestamp() { return timestamp; }

    public Camera getCamera() { return camera; }

    /** Maps device coordinates (-1..1, y up) to texture coordinates (0..1, y down). */
    public void transformCoordinates2d(Coordinates2d inputType, FloatBuffer input,
                                       Coordinates2d outputType, FloatBuffer output) {
        for (int i = 0; i + 1 < input.limit(); i += 2) {
            output.put(i, (input.get(i) + 1) / 2);
            output.put(i + 1, (1 - input.get(i + 1)) / 2);
        }
    }
}
