/*
 * Holds at most one pending scene in static fields, handed out once in exchange for a random UUID
 * key. Each offer replaces the previous scene and key.
 */
package com.belteto.maintenance.pilot;

import java.util.UUID;

final class SpatialLaunch {
    private static SpatialScene scene;
    private static String key;

    static synchronized String offer(SpatialPayload next) {
        return offerScene(new SpatialScene(next));
    }

    static synchronized String offerScene(SpatialScene next) {
        key = UUID.randomUUID().toString();
        scene = next;
        return key;
    }

    /**
     * Returns null for a null or wrong key; a correct key empties the slot, so the scene can be
     * taken only once.
     */
    static SpatialScene take(String requested) {
        synchronized (SpatialLaunch.class) {
            if (key == null || !key.equals(requested)) return null;
            SpatialScene result = scene;
            clear();
            return result;
        }
    }

    static synchronized void clear() {
        key = null;
        scene = null;
    }
}
