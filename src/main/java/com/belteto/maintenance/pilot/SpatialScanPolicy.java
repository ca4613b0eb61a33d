/*
 * Fixed tables for scanning mode. Positions 0 and 1 pair each booster marker with its asset id and
 * code, position 2 is the principal model marker and position 3 the centrifugal breakdown marker.
 */
package com.belteto.maintenance.pilot;

final class SpatialScanPolicy {
    static final String[] MARKERS = {
            "NEXO-RA-P201A", "NEXO-RA-P201B",
            "NEXO-RA-PRINCIPAL", "TUIN-RA-DESPIECE"};
    static final String[] ASSETS = {"nexo-boosters-pump-a", "nexo-boosters-pump-b"};
    static final String[] CODES = {"P-201A", "P-201B"};

    static int index(String markerId) {
        for (int i = 0; i < MARKERS.length; i += 1)
            if (MARKERS[i].equals(markerId)) return i;
        return -1;
    }

    static boolean matches(String markerId, String assetId, String code) {
        int index = index(markerId);
        // Only indices 0 and 1 can match, so only booster markers accept snapshot cards.
        return index >= 0 && index < 2 && ASSETS[index].equals(assetId)
                && CODES[index].equals(code);
    }

    /**
     * Unlike SpatialPayload.parse, this also rejects a non-positive clock.
     */
    static long expiry(long expiresAt, long now) {
        if (now <= 0 || expiresAt <= now || expiresAt - now > 600_000L)
            throw new IllegalArgumentException();
        return expiresAt;
    }
}
