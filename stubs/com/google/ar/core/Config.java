/*
 * Stand-in for the ARCore client library, which no served registry offers and which needs the
 * ARCore service and a camera device. It reports a supported, installed device whose camera
 * always tracks and sees every image of the configured database.
 */
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }
    public enum PlaneFindingMode { DISABLED, HORIZONTAL }
    public enum LightEstimationMode { DISABLED, AMBIENT_INTENSITY }
    public enum DepthMode { DISABLED, AUTOMATIC }
    public enum CloudAnchorMode { DISABLED, ENABLED }
    public enum GeospatialMode { DISABLED, ENABLED }

    AugmentedImageDatabase database;

    public Config(Session session) {}

    public Config setFocusMode(FocusMode mode) { return this; }
    public Config setPlaneFindingMode(PlaneFindingMode mode) { return this; }
    public Config setLightEstimationMode(LightEstimationMode mode) { return this; }
    public Config setDepthMode(DepthMode mode) { return this; }
    public Config setCloudAnchorMode(CloudAnchorMode mode) { return this; }
    public Config setGeospatialMode(GeospatialMode mode) { return this; }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) {
        this.database = database;
        return this;
    }
}
