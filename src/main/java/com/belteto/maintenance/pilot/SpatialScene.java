/*
 * Groups the AR cards a session can show, keyed by marker id. The single-card constructor serves
 * the fixed launches, while parseScan builds a scanning scene with up to two booster snapshots
 * plus both model cards. resolve is the lookup SpatialActivity can use per detected marker, and it
 * accepts a marker only at its expected position.
 */
package com.belteto.maintenance.pilot;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpatialScene {
    final boolean scanning;
    final SpatialPayload initial;
    final long expiresAt;
    /**
     * Keyed by marker id; insertion order keeps boosters ahead of the model cards.
     */
    private final LinkedHashMap<String, SpatialPayload> cards = new LinkedHashMap<>();

    private SpatialScene(long expiresAt) {
        scanning = true;
        initial = null;
        this.expiresAt = expiresAt;
    }

    SpatialScene(SpatialPayload single) {
        scanning = false;
        initial = single;
        expiresAt = single.expiresAt;
        // The key chosen here is the only marker id that resolve accepts for a single-card scene.
        cards.put(single.centrifugalModel ? "TUIN-RA-DESPIECE" : "NEXO-RA-01", single);
    }

    /**
     * ordered must equal the marker's index. For example, in scanning mode, "NEXO-RA-PRINCIPAL"
     * with ordered 2 returns the principal card, but with 1 returns null. A single-card scene
     * accepts only ordered 0. A booster marker whose card was not sent also yields null.
     */
    SpatialPayload resolve(String markerId, int ordered) {
        if (scanning) {
            int index = SpatialScanPolicy.index(markerId);
            if (ordered != index || index < 0) return null;
        } else {
            String expected = initial.centrifugalModel ? "TUIN-RA-DESPIECE" : "NEXO-RA-01";
            if (ordered != 0 || !expected.equals(markerId)) return null;
        }
        return cards.get(markerId);
    }

    static SpatialScene parseScan(JSONObject in, long now) throws Exception {
        if (in == null || in.length() != 2 || in.toString().length() > 14_000)
            throw new IllegalArgumentException();
        SpatialScene scene = new SpatialScene(SpatialScanPolicy.expiry(
                in.getLong("expiresAt"), now));
        JSONArray list = in.getJSONArray("cards");
        if (list.length() > 2) throw new IllegalArgumentException();
        for (int i = 0; i < list.length(); i += 1) {
            JSONObject raw = list.getJSONObject(i);
            if (raw.length() != 3) throw new IllegalArgumentException();
            String marker = raw.getString("markerId");
            String asset = raw.getString("assetId");
            JSONObject card = raw.getJSONObject("snapshot");
            Iterator<String> keys = card.keys();
            while (keys.hasNext()) {
                String field = keys.next();
                // Rejects unknown snapshot keys before parsing, so the card contains only fields
                // SpatialPayload reads.
                if (!Arrays.asList("markerId", "code", "name", "state", "scope", "downloaded",
                        "expiresAt", "orders", "remaining", "simulation").contains(field))
                    throw new IllegalArgumentException();
            }
            SpatialPayload payload = SpatialPayload.parse(card, now);
            // Each card must pair its marker with the matching asset and code, share the scene's
            // exact expiry, and not repeat a marker already added.
            if (!SpatialScanPolicy.matches(marker, asset, payload.code)
                    || payload.expiresAt != scene.expiresAt || scene.cards.containsKey(marker))
                throw new IllegalArgumentException();
            // A demo simulation must name the same asset as its card.
            if (payload.demoValues != null) {
                String sourceAsset = raw.getJSONObject("snapshot").getJSONObject("simulation")
                        .getString("assetId");
                if (!asset.equals(sourceAsset)) throw new IllegalArgumentException();
            }
            scene.cards.put(marker, payload);
        }
        // Both model cards are always added, even with zero booster cards, using the scene's
        // expiry.
        scene.cards.put(SpatialScanPolicy.MARKERS[2], SpatialPayload.principal(
                "NEXO-PRINCIPAL-3D-V1", "NEXO-RA-01", scene.expiresAt, now));
        scene.cards.put(SpatialScanPolicy.MARKERS[3], SpatialPayload.centrifugal(
                "TUIN-CENTRIFUGAL-3D-V1", "TUIN-RA-DESPIECE", scene.expiresAt, now));
        return scene;
    }
}
