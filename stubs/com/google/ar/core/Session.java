/*
 * Stand-in for the ARCore client library, which no served registry offers and which needs the
 * ARCore service and a camera device. It reports a supported, installed device whose camera
 * always tracks and sees every image of the configured database.
 */
package com.google.ar.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    private final List<AugmentedImage> images = new ArrayList<>();
    private boolean resumed;
    private boolean closed;
    private float aspect = 1f;

    public Session(Context context) {}

    /** Every image of the database lies half a metre in front of the camera, facing it. */
    public void configure(Config config) {
        images.clear();
        if (config.database == null) return;
        float[] upright = {(float) Math.sin(Math.PI / 4), 0, 0, (float) Math.cos(Math.PI / 4)};
        for (int i = 0; i < config.database.names.size(); i++)
            images.add(new AugmentedImage(config.database.names.get(i), i,
                    new Pose(new float[]{0, 0, -0.5f}, upright)));
    }

    public void resume() {
        if (closed) throw new IllegalStateException("Session closed");
        resumed = true;
    }

    public void pause() { resumed = false; }

    public void close() { resumed = false; closed = true; }

    public void setCameraTextureName(int texture) {}

    public void setDisplayGeometry(int rotation, int width, int height) {
        aspect = (float) width / Math.max(1, height);
    }

    public Frame update() {
        if (!resumed) throw new IllegalStateException("Session paused");
        return new Frame(System.nanoTime(), new Camera(aspect));
    }

    public <T> Collection<T> getAllTrackables(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (AugmentedImage image : images) if (type.isInstance(image)) out.add(type.cast(image));
        return out;
    }

    public Anchor createAnchor(Pose pose) { return new Anchor(pose); }
}
