/*
 * Stand-in for the ARCore client library, which no served registry offers and which needs the
 * ARCore service and a camera device. It reports a supported, installed device whose camera
 * always tracks and sees every image of the configured database.
 */
package com.google.ar.core;

public class Anchor {
    private final Pose pose;
    private TrackingState state = TrackingState.TRACKING;

    Anchor(Pose pose) { this.pose = pose; }

    public Pose getPose() { return pose; }

    public TrackingState getTrackingState() { return state; }

    public void detach() { state = TrackingState.STOPPED; }
}
