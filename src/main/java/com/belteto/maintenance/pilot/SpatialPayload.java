/*
 * Validates and holds the read-only data shown on one AR card. Two kinds are built: a booster
 * snapshot parsed from JSON by parse, and a fixed 3D-model card built from a checked model id and
 * expiry. Text fields pass bounded, which rejects blank, too long or control-character values, and
 * every failure throws so the caller can reject as a whole.
 */
package com.belteto.maintenance.pilot;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpatialPayload {
    final boolean principalModel;
    final boolean centrifugalModel;
    final String code;
    final String name;
    final String state;
    final String scope;
    final String downloaded;
    final long expiresAt;
    final String[] orders;
    final String[] demoValues;
    final int remaining;
    final ReviewedAssembly assemblyDefinition;

    /**
     * Reads the booster fields, each with its own length cap. getString, getLong and getInt throw
     * when a key is missing, so every field is required except simulation.
     */
    private SpatialPayload(JSONObject in) throws Exception {
        principalModel = false;
        centrifugalModel = false;
        assemblyDefinition = null;
        code = text(in, "code", 80);
        name = text(in, "name", 120);
        state = text(in, "state", 100);
        scope = text(in, "scope", 80);
        downloaded = text(in, "downloaded", 40);
        expiresAt = in.getLong("expiresAt");
        remaining = in.getInt("remaining");
        JSONArray list = in.getJSONArray("orders");
        // At most three orders, and remaining must lie in 0 to 100000.
        if (list.length() > 3 || remaining < 0 || remaining > 100_000)
            throw new IllegalArgumentException();
        orders = new String[list.length()];
        for (int i = 0; i < orders.length; i += 1)
            orders[i] = bounded(list.getString(i), 150);
        // The optional simulation block is checked by BoosterDemoReadings against this card's
        // code; without it demoValues stays null.
        if (in.has("simulation")) {
            JSONObject simulation = in.getJSONObject("simulation");
            demoValues = BoosterDemoReadings.validate(
                    simulation.getString("source"), simulation.getString("assetId"), code,
                    simulation.getDouble("pressureBar"),
                    simulation.getDouble("operatingHours"),
                    simulation.getDouble("temperatureC"));
        } else {
            demoValues = null;
        }
    }

    private SpatialPayload(long expiresAt) {
        this(expiresAt, false);
    }

    private SpatialPayload(long expiresAt, boolean centrifugal) {
        this(expiresAt, centrifugal ? ReviewedAssembly.CENTRIFUGAL : null);
    }

    /**
     * Builds a model card. A null assembly gives the principal pump card with code PRINCIPAL-3D;
     * any assembly marks the card as centrifugal and takes its code and name from the assembly.
     * Model cards always carry no orders, no demo values and a remaining count of 0.
     */
    private SpatialPayload(long expiresAt, ReviewedAssembly assembly) {
        principalModel = true;
        assemblyDefinition = assembly;
        centrifugalModel = assembly != null;
        code = assembly != null ? assembly.modelId : "PRINCIPAL-3D";
        name = assembly != null ? assembly.title : "Bomba principal";
        state = "Modelo 3D";
        scope = "Modelo independiente de las booster";
        downloaded = "";
        this.expiresAt = expiresAt;
        orders = new String[0];
        demoValues = null;
        remaining = 0;
    }

    static SpatialPayload principal(String modelId, String markerId, Long expiresAt, long now) {
        return new SpatialPayload(PrincipalModelPolicy.validate(modelId, markerId, expiresAt, now));
    }

    static SpatialPayload centrifugal(String modelId, String markerId, Long expiresAt, long now) {
        return new SpatialPayload(CentrifugalModelPolicy.validate(
                modelId, markerId, expiresAt, now), true);
    }

    /**
     * The expiry is unboxed after validation, which is expected to have rejected a null Long.
     */
    static SpatialPayload library(String modelId, String markerId, Long expiresAt, long now) {
        ReviewedAssembly model = ReviewedAssembly.validate(modelId, markerId, expiresAt, now);
        return new SpatialPayload(expiresAt.longValue(), model);
    }

    /**
     * For example, with now = 1,000,000, an expiresAt of 1,600,000 passes and 1,600,001 fails. The
     * expiry must be in the future and at most 600000 ms ahead. The whole JSON text is also capped
     * at 6000 characters and must name marker NEXO-RA-01.
     */
    static SpatialPayload parse(JSONObject in, long now) throws Exception {
        if (in == null || in.toString().length() > 6000
                || !"NEXO-RA-01".equals(in.optString("markerId")))
            throw new IllegalArgumentException();
        SpatialPayload payload = new SpatialPayload(in);
        if (payload.expiresAt <= now || payload.expiresAt - now > 600_000L)
            throw new IllegalArgumentException();
        return payload;
    }

    private static String text(JSONObject in, String key, int length) throws Exception {
        return bounded(in.getString(key), length);
    }

    /**
     * The (?s) flag lets the pattern cross newlines, so a control character anywhere in the value,
     * including a line break, rejects it.
     */
    private static String bounded(String value, int length) {
        if (value.trim().isEmpty() || value.length() > length
                || value.matches("(?s).*[\\x00-\\x1f\\x7f].*"))
            throw new IllegalArgumentException();
        return value;
    }
}
