/*
 * Tests the in-app update flow end to end through the bridge: reading app info, choosing an update
 * source, checking the published manifest, downloading and verifying the APK, and opening the
 * system installer. Each test first builds the activity with `start()`, which makes the installed
 * app's signer equal to the served APK's signer, so signature checks can pass. `download()` chains
 * `check` and `download` so the hash sent is always the one the server just published. Tests that
 * change the served file put its original bytes back, because the other tests read the same file.
 */
package com.belteto.maintenance.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.List;

/** Talks to the update server stand-in (stubs/update-server), which serves target/updates. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {AppUpdatesTest.FileReads.class, AppUpdatesTest.PlatformSigningInfo.class})
public class AppUpdatesTest {
    /**
     * Android's APK verifier maps the file into a DirectByteBuffer, which the JVM does not allow;
     * as for an incremental file, it then reads the same bytes with pread.
     */
    @Implements(IncrementalManager.class)
    public static class FileReads {
        /**
         * Returns true for every descriptor, so every file the verifier reads goes down the pread
         * path, not just APKs.
         */
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** Keeps Android's own SigningInfo, which reports the signers that the package parser found. */
    @Implements(SigningInfo.class)
    public static class PlatformSigningInfo {}

    // Expected `source` whenever no source is configured or the configured one is cleared;
    // `MainActivityTest` checks the same value in the default string resource.
    private static final String DEFAULT = "https://localhost/updates/manifest.json";
    // The APK the update server sends; `check` and `download` are compared against its bytes, so a
    // test that overwrites it must restore it.
    private static final Path SERVED = Paths.get("target/updates/nexo.apk");

    /** The app installed as 1.0.0 and signed with the key of the served 1.0.1. */
    private static MainActivity start() throws Exception {
        // The activity has to exist first, because its package info is what receives the signing
        // data below.
        MainActivity activity = Harness.start();
        // Loads the signing certificate from the PKCS12 keystore under the alias the served build
        // was signed with.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get("target/signer.p12"))) {
            keys.load(input, "nexo-pilot".toCharArray());
        }
        Certificate signer = keys.getCertificate("nexo");
        // Replaces the signers Robolectric reports for the installed package with this
        // certificate's encoded bytes and public key, so the installed app and the update share a
        // signer.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signingInfo = new SigningInfo(3, List.of(new Signature(signer.getEncoded())),
                        List.of(signer.getPublicKey()), null);
        return activity;
    }

    // Fails the test if the reply succeeded; otherwise it returns `error.message`, which the tests
    // compare against the exact user-facing text.
    private static String message(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    // The `sha256` comes from a fresh `check` reply, so the download is asked for exactly the
    // published build.
    private static JSONObject download(MainActivity activity) throws Exception {
        JSONObject manifest = Harness.call(activity, "AppUpdates", "check", new JSONObject())
                .getJSONObject("data");
        return Harness.call(activity, "AppUpdates", "download",
                Harness.options("sha256", manifest.getString("sha256")));
    }

    @Test public void infoReportsTheInstalledAppAndConfigureKeepsOnlyAValidSource() throws Exception {
        MainActivity activity = start();
        JSONObject info = Harness.call(activity, "AppUpdates", "info", new JSONObject()).getJSONObject("data");
        assertEquals("com.belteto.maintenance.pilot", info.getString("appId"));
        assertEquals("1.0.0", info.getString("versionName"));
        assertEquals(1, info.getLong("versionCode"));
        assertEquals("pilot", info.getString("channel"));
        assertEquals(DEFAULT, info.getString("source"));
        // Nothing has been downloaded yet, so `ready` is JSON null rather than a version object.
        assertTrue(info.isNull("ready"));

        // The spaces around the value are trimmed, and the explicit port 443 is kept as written,
        // as the next `info` shows.
        assertTrue(Harness.call(activity, "AppUpdates", "configure",
                Harness.options("source", " https://localhost:443/updates/manifest.json ")).getBoolean("success"));
        assertEquals("https://localhost:443/updates/manifest.json", Harness.call(activity, "AppUpdates",
                "info", new JSONObject()).getJSONObject("data").getString("source"));
        // A plain-HTTP URL is refused with the rule text, and the source set just before stays in
        // place.
        assertEquals("Usá HTTPS y la ruta /updates/manifest.json, sin credenciales ni parámetros.",
                message(Harness.call(activity, "AppUpdates", "configure",
                        Harness.options("source", "http://localhost/updates/manifest.json"))));
        // An empty string is accepted and puts the source back to the default, as the following
        // `info` checks.
        assertTrue(Harness.call(activity, "AppUpdates", "configure",
                Harness.options("source", "")).getBoolean("success"));
        assertEquals(DEFAULT, Harness.call(activity, "AppUpdates", "info", new JSONObject())
                .getJSONObject("data").getString("source"));
    }

    @Test public void checkReturnsTheServedManifestAndRefusesAnotherApp() throws Exception {
        MainActivity activity = start();
        // The original bytes are read before anything changes, both to compare size and hash and
        // to restore the file afterwards.
        byte[] served = Files.readAllBytes(SERVED);
        JSONObject manifest = Harness.call(activity, "AppUpdates", "check", new JSONObject())
                .getJSONObject("data");
        assertEquals("com.belteto.maintenance.pilot", manifest.getString("appId"));
        assertEquals("1.0.1", manifest.getString("versionName"));
        assertEquals(2, manifest.getLong("versionCode"));
        // The manifest's `size` and `sha256` must describe the exact file being served; the hash
        // is compared as hex through `UpdatePolicy.hex`.
        assertEquals(served.length, manifest.getLong("size"));
        assertEquals(UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(served)),
                manifest.getString("sha256"));

        // Serving another app's APK makes `check` fail as incompatible, without replacing
        // anything.
        Files.copy(Paths.get("target/other-app.apk"), SERVED, StandardCopyOption.REPLACE_EXISTING);
        try {
            assertEquals("Canal, aplicación o datos incompatibles. No se reemplazó nada.",
                    message(Harness.call(activity, "AppUpdates", "check", new JSONObject())));
        } finally {
            // Runs even if the assertion fails, so later tests still see the correct served APK.
            Files.write(SERVED, served);
        }
    }

    @Test public void downloadKeepsTheVerifiedApkOnlyForThePublishedHash() throws Exception {
        MainActivity activity = start();
        // Sixty-four zeros is a well-formed SHA-256 hex string that does not match the published
        // hash, so the download is refused before any file is kept.
        assertEquals("La versión publicada cambió. Volvé a buscar actualizaciones.",
                message(Harness.call(activity, "AppUpdates", "download",
                        Harness.options("sha256", "0".repeat(64)))));
        JSONObject downloaded = download(activity);
        assertEquals(2, downloaded.getJSONObject("data").getLong("versionCode"));
        // The kept copy sits in the cache directory under a fixed name and must be byte-for-byte
        // the served file.
        assertArrayEquals(Files.readAllBytes(SERVED),
                Files.readAllBytes(new File(activity.getCacheDir(), "nexo-update/verified.apk").toPath()));
        // After a verified download, `info.ready` reports the version that is waiting to be
        // installed.
        assertEquals(2, Harness.call(activity, "AppUpdates", "info", new JSONObject())
                .getJSONObject("data").getJSONObject("ready").getLong("versionCode"));
    }

    @Test public void installAsksForPermissionThenBacksUpTheMatchingCopyAndOpensTheInstaller()
            throws Exception {
        MainActivity activity = start();
        assertTrue(download(activity).getBoolean("success"));
        // No offline copy exists yet, and the reply is still `permissionRequired`, so the install
        // permission is checked before the revision.
        assertEquals("permissionRequired", Harness.call(activity, "AppUpdates", "install",
                Harness.options("expectedRevision", "r1")).getJSONObject("data").getString("status"));
        // That reply also opens the system screen where the user can allow installs from this app.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Grants the install permission, so the next `install` calls get past the permission step.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        String copy = new JSONObject().put("format", 1).put("revision", "r1").put("data", "x").toString();
        // Stores a copy at revision r1 so the revision check that `install` performs has something
        // to compare against.
        assertTrue(Harness.call(activity, "OfflineStore", "write", Harness.options("value", copy))
                .getBoolean("success"));
        // A stale `expectedRevision` is refused before any backup is written, which the next two
        // lines confirm.
        assertEquals("La copia local cambió. Desbloqueala y volvé a intentar.",
                message(Harness.call(activity, "AppUpdates", "install", Harness.options("expectedRevision", "r0"))));
        File backup = new File(activity.getNoBackupFilesDir(), "nexo-before-update-v1.json");
        assertFalse(backup.exists());

        // With the matching revision, the copy is backed up first and then the installer is
        // opened.
        assertEquals("installerOpened", Harness.call(activity, "AppUpdates", "install",
                Harness.options("expectedRevision", "r1")).getJSONObject("data").getString("status"));
        // The backup holds the stored value unchanged, in UTF-8.
        assertEquals(copy, new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
        // The installer gets the verified APK through a content URI from the app's provider, typed
        // as an Android package archive.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.belteto.maintenance.pilot.updates/updates/verified.apk",
                installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }
}
