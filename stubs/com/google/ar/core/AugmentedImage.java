/*
 * Stand-in for the ARCore client library, which no served registry offers and which needs the
 * ARCore service and a camera device. It reports a supported, installed device whose camera
 * always tracks and sees every image of the configured database.
 */
package com.google.ar.core;

public class AugmentedImage {
    public enum TrackingMethod { NOT_TRACKING, FULL_TRACKING, LAST_KNOWN_POSE }

    private final String name;
    private final int index;
    private final Pose center;

    AugmentedImage(String name, int index, Pose center) {
        this.name = name;
        this.index = index;
        this.center = center;
    }

    public String getName() { return name; }
    public int getIndex() { return index; }
    public TrackingState getTrackingState() { return TrackingState.TRACKING; }
    public TrackingMethod getTrackingMethod() { return TrackingMethod.FULL_TRACKING; }
    public Pose getCenterPose() { return center; }
    public Anchor createAnchor(Pose pose) { return new Anchor(pose); }
}
