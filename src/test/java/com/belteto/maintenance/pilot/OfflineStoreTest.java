/*
 * Tests the `OfflineStore` plugin, which keeps one JSON copy guarded by its revision. The first
 * write needs no expected revision because the store is empty. After that, writes and clears
 * succeed only when `expected` names the stored revision. Values with an unknown `format` or empty
 * `data` are refused.
 */
package com.belteto.maintenance.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {
    /**
     * Builds a format-1 copy with the given revision; the tests compare stored strings with this
     * exact serialization.
     */
    private static String copy(String revision) throws Exception {
        return new JSONObject().put("format", 1).put("revision", revision).put("data", "x").toString();
    }

    @Test public void writesReadsAndClearsOnlyAgainstTheCurrentRevision() throws Exception {
        MainActivity activity = Harness.start();
        JSONObject empty = Harness.call(activity, "OfflineStore", "read", new JSONObject());
        // An empty store answers with `value` as JSON null.
        assertTrue(empty.getJSONObject("data").isNull("value"));
        // The first write carries no `expected` and succeeds because nothing is stored yet.
        assertTrue(Harness.call(activity, "OfflineStore", "write",
                Harness.options("value", copy("r1"))).getBoolean("success"));
        assertEquals(copy("r1"), Harness.call(activity, "OfflineStore", "read", new JSONObject())
                .getJSONObject("data").getString("value"));
        // A writer that still expects no copy, or an older revision, is refused.
        assertFalse(Harness.call(activity, "OfflineStore", "write",
                Harness.options("value", copy("r2"))).getBoolean("success"));
        // Clearing with a revision other than the stored r1 fails and leaves the copy in place.
        assertFalse(Harness.call(activity, "OfflineStore", "clear",
                Harness.options("expected", "r0")).getBoolean("success"));
        // A write naming the stored revision r1 succeeds and moves the store to r2.
        assertTrue(Harness.call(activity, "OfflineStore", "write",
                Harness.options("value", copy("r2"), "expected", "r1")).getBoolean("success"));
        // Clearing is accepted only with the current revision, r2; the read after it finds the
        // store empty again.
        assertTrue(Harness.call(activity, "OfflineStore", "clear",
                Harness.options("expected", "r2")).getBoolean("success"));
        assertTrue(Harness.call(activity, "OfflineStore", "read", new JSONObject())
                .getJSONObject("data").isNull("value"));
    }

    @Test public void refusesUnknownFormatsAndEmptyData() throws Exception {
        MainActivity activity = Harness.start();
        // Format 3 is refused even though the rest of the value is well formed.
        assertFalse(Harness.call(activity, "OfflineStore", "write", Harness.options("value",
                new JSONObject().put("format", 3).put("revision", "r").put("data", "x").toString()))
                .getBoolean("success"));
        // Format 2 with an empty `data` string is refused.
        assertFalse(Harness.call(activity, "OfflineStore", "write", Harness.options("value",
                new JSONObject().put("format", 2).put("revision", "r").put("data", "").toString()))
                .getBoolean("success"));
    }
}
