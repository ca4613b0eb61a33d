/*
 * Holds the view state of a 3D model (displayed length in centimetres, yaw and pitch) and clamps
 * every change to it, plus a static check of launch parameters. validate accepts only the expected
 * model and marker ids and an expiry strictly after now and at most ten minutes ahead, and returns
 * that expiry. Callers adjust the state first, then read the derived scale from scaleFor and the
 * lift from supportHeight.
 */
package com.belteto.maintenance.pilot;

final class PrincipalModelPolicy {
    static final String MODEL_ID = "NEXO-PRINCIPAL-3D-V1", MARKER_ID = "NEXO-RA-01";
    static final String SHA256 = "162daaa1d63e13ec7f618f705ecd04491032760d6f81f5ae2b3ced7f05f9a1f8";
    static final int BYTES = 4_633_384, TRIANGLES = 173_153, COMPONENTS = 15;
    private float lengthCm = 30f, yaw, pitch;

    static long validate(String model, String marker, Long expires, long now) {
        if (!MODEL_ID.equals(model) || !MARKER_ID.equals(marker) || expires == null || now <= 0 ||
                expires <= now || expires - now > 600_000L) throw new IllegalArgumentException("Invalid 3D launch");
        return expires;
    }

    int lengthCm() { return Math.round(lengthCm); }
    /**
     * Yaw is already wrapped to 0..360, but 359.6 rounds to 360, so the modulo folds it back to 0.
     */
    int angleDegrees() { return Math.round(yaw) % 360; }
    float yawDegrees() { return yaw; }
    float pitchDegrees() { return pitch; }

    private static float wrap(float value) {
        // Java's % keeps the dividend's sign, so -30 % 360 is -30; adding 360 and taking % again
        // gives 330.
        return ((value % 360f) + 360f) % 360f;
    }

    void resize(int deltaCm) {
        // The step is capped to ±5 before adding and the result kept in 15..45; e.g. 42 + 9
        // becomes 42 + 5 = 47, clamped to 45.
        lengthCm = Math.max(15f, Math.min(45f, lengthCm + Math.max(-5, Math.min(5, deltaCm))));
    }

    void rotate() { yaw = wrap(yaw + 30f); }

    void drag(float normalizedX, float normalizedY) {
        if (!Float.isFinite(normalizedX) || !Float.isFinite(normalizedY)) return;
        // A drag of 1.0 turns 180 degrees, and larger inputs are clamped to ±1.
        yaw = wrap(yaw + Math.max(-1f, Math.min(1f, normalizedX)) * 180f);
        pitch = wrap(pitch + Math.max(-1f, Math.min(1f, normalizedY)) * 180f);
    }

    void zoom(float factor) {
        if (!Float.isFinite(factor) || factor <= 0) return;
        lengthCm = Math.max(15f, Math.min(45f, lengthCm * Math.max(.5f, Math.min(2f, factor))));
    }

    float scaleFor(float nativeLength) {
        if (!Float.isFinite(nativeLength) || nativeLength <= 0) throw new IllegalArgumentException();
        // Centimetres become metres, then are divided by the native length: 30 cm on a model 0.6
        // long gives 0.5.
        return lengthCm / 100f / nativeLength;
    }

    // Lift that keeps the pitched model's bounds above the support plane, plus a small gap.
    float supportHeight(float modelHalfHeight, float modelHalfDepth, float scale) {
        if (!Float.isFinite(modelHalfHeight) || !Float.isFinite(modelHalfDepth) ||
                modelHalfHeight < 0 || modelHalfDepth < 0 || !Float.isFinite(scale) || scale <= 0)
            throw new IllegalArgumentException();
        double radians = Math.toRadians(pitch);
        // At pitch 0 this is the half height, at 90 the half depth, with a blend of both in
        // between.
        return ((float) Math.abs(Math.cos(radians)) * modelHalfHeight +
                (float) Math.abs(Math.sin(radians)) * modelHalfDepth) * scale + .008f;
    }

    void reset() { lengthCm = 30f; yaw = 0f; pitch = 0f; }
}
