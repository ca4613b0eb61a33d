/*
 * Gates pinning and manipulation on the latest tracking observation, which counts only when it is
 * at most 250 ms old and not later than now. Pinning needs camera, full image and anchor, and
 * happens once until reset; after that, manipulating and drawing need camera and anchor but not
 * the full image.
 */
package com.belteto.maintenance.pilot;

final class PrincipalPlacementPolicy {
    private boolean pinned, camera, fullImage, anchor;
    private long observedAt = -1;

    void observe(boolean hasCamera, boolean hasImage, boolean hasAnchor, long nowMillis) {
        camera = hasCamera;
        fullImage = hasImage;
        anchor = hasAnchor;
        observedAt = nowMillis;
    }

    private boolean fresh(long nowMillis) {
        return observedAt >= 0 && nowMillis >= observedAt && nowMillis - observedAt <= 250;
    }

    boolean canPin(long nowMillis) {
        return !pinned && fresh(nowMillis) && camera && fullImage && anchor;
    }

    boolean pin(long nowMillis) {
        if (!canPin(nowMillis)) return false;
        pinned = true;
        return true;
    }

    boolean isPinned() { return pinned; }
    boolean canManipulate(long nowMillis) { return pinned && fresh(nowMillis) && camera && anchor; }
    boolean canDraw(long nowMillis) { return canManipulate(nowMillis); }

    void reset() { pinned = camera = fullImage = anchor = false; observedAt = -1; }
}
