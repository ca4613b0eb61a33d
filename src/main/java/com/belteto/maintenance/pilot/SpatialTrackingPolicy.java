/*
 * Turns per-frame tracking flags into a display state. A frame with camera, full and anchor
 * tracking records lastFull. Afterwards, anchor and camera tracking alone keep the state ESTIMATED
 * for up to 3 s. shouldDetach reports when that frame is more than 15 s old.
 */
package com.belteto.maintenance.pilot;

public final class SpatialTrackingPolicy {
    public enum State { SEARCHING, TRACKED, ESTIMATED, LOST }

    private static final long LIMIT = 15_000L;
    private static final long GRACE = 3_000L;
    private long lastFull = -1;

    public State update(boolean cameraTracking, boolean fullTracking,
                        boolean anchorTracking, long now) {
        if (cameraTracking && fullTracking && anchorTracking) {
            lastFull = now;
            return State.TRACKED;
        }
        if (lastFull < 0) return State.SEARCHING;
        // For example, with lastFull = 1000, now = 3500 gives ESTIMATED, but now = 4500 exceeds
        // the 3000 ms grace and gives LOST.
        if (cameraTracking && anchorTracking && now >= lastFull
                && now - lastFull <= GRACE)
            return State.ESTIMATED;
        return State.LOST;
    }

    public boolean shouldDetach(long now) {
        // A clock that moves backwards also detaches. Nothing detaches before the first fully
        // tracked frame.
        return lastFull >= 0 && (now < lastFull || now - lastFull > LIMIT);
    }

    public void reset() {
        lastFull = -1;
    }

    public static boolean canDraw(State state) {
        return state == State.TRACKED || state == State.ESTIMATED;
    }
}
