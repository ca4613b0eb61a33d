/*
 * Lets the web layer check the installed version, choose an update source, fetch and validate a
 * version catalog, download and verify a replacement APK, back up the local store and open
 * Android's package installer. Operations that touch network or files run through execute(), which
 * puts them on one worker thread and rejects a call while another is running. The field prepared
 * links the steps: download sets it only after the APK passes verify and is renamed to
 * verified.apk, and install refuses to run without it. The expected order is check, then download
 * with the catalog's sha256, then install with the store revision the caller expects.
 */
package com.belteto.maintenance.pilot;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdates")
public class AppUpdatesPlugin extends Plugin {
  /**
   * A single thread, so jobs never overlap; the working flag makes a second request fail at once
   * instead of waiting in this queue.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set by execute() before a job is queued and cleared in its finally block, whether the job
   * succeeds or throws.
   */
  private final AtomicBoolean working = new AtomicBoolean(false);
  /**
   * Catalog of the APK now in verified.apk, or null when nothing is ready. It is written on the
   * worker thread and read by info() on the calling thread, hence volatile.
   */
  private volatile JSONObject prepared;

  private android.content.SharedPreferences preferences() {
    return getContext().getSharedPreferences("nexo-updates", android.content.Context.MODE_PRIVATE);
  }

  private String source() {
    // configure() stores an empty source to go back to the default.
    String source = preferences().getString("source", "");
    return source.isEmpty() ? getContext().getString(R.string.nexo_default_update_source) : source;
  }

  /**
   * These flags make PackageInfo carry certificates for signers(). API 28 and later fill
   * signingInfo; older releases fill the signatures array.
   */
  private int flags() {
    int flags = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) flags |= PackageManager.GET_SIGNING_CERTIFICATES;
    else flags |= PackageManager.GET_SIGNATURES;
    return flags;
  }

  private PackageInfo installed() throws Exception {
    return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), flags());
  }

  /**
   * From API 28 the long code is used, which includes the major part that the older int
   * versionCode lacks.
   */
  private long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Lives under the cache directory and is created on demand. A failed mkdirs becomes an
   * IOException, so execute() reports its download-or-storage message.
   */
  private File directory() throws IOException {
    File dir = new File(getContext().getCacheDir(), "nexo-update");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No hay espacio para preparar la actualización.");
    return dir;
  }

  /**
   * Only ever created by renaming a download that passed verify().
   */
  private File apk() throws IOException {
    return new File(directory(), "verified.apk");
  }

  private interface Job { void run() throws Exception; }

  /**
   * The job must resolve the call itself; execute() only rejects. An IOException is replaced by a
   * generic connection-and-space message, and any other exception passes its own message to the
   * caller.
   */
  private void execute(PluginCall call, Job job) {
    if (!working.compareAndSet(false, true)) {
      call.reject("Ya hay una operación de actualización en curso.");
      return;
    }
    worker.execute(() -> {
      try {
        job.run();
      } catch (Exception error) {
        call.reject(error instanceof IOException
          ? "No se pudo descargar o guardar la actualización. Comprobá conexión y espacio; tus trabajos no cambiaron."
          : error.getMessage());
      } finally {
        working.set(false);
      }
    });
  }

  /**
   * Runs directly on the calling thread, not through execute(), so it still answers while a
   * download is in progress.
   */
  @PluginMethod
  public void info(PluginCall call) {
    try {
      PackageInfo info = installed();
      JSObject result = new JSObject();
      result.put("native", true);
      result.put("appId", info.packageName);
      result.put("versionName", info.versionName);
      result.put("versionCode", code(info));
      result.put("channel", "pilot");
      result.put("source", source());
      // ready holds the prepared catalog only if the APK file still exists. If the cache was
      // cleared after a download, it becomes null even though prepared is still set.
      result.put("ready", prepared != null && apk().isFile() ? prepared : JSONObject.NULL);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("No se pudo leer la versión instalada.");
    }
  }

  /**
   * An empty or missing source is stored as empty, which source() reads as the bundled default.
   * Any other value is normalized by UpdatePolicy.source before it is saved.
   */
  @PluginMethod
  public void configure(PluginCall call) {
    execute(call, () -> {
      String value = call.getString("source", "").trim();
      if (!value.isEmpty()) value = UpdatePolicy.source(value).toString();
      // commit() writes synchronously and returns false on failure, so the IOException tells the
      // caller that nothing changed.
      if (!preferences().edit().putString("source", value).commit()) {
        throw new IOException("No se guardó la fuente.");
      }
      // An APK prepared from the previous source is no longer reported as ready or accepted by
      // install.
      prepared = null;
      call.resolve();
    });
  }

  /**
   * Redirects are not followed, so any status other than 200, including 3xx, is rejected. The cast
   * fails for a URI that does not open an HTTPS connection. The identity encoding keeps received
   * byte counts equal to the file size.
   */
  private HttpsURLConnection connect(URI uri) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(20000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("User-Agent", "Nexo-Pilot-Updater");
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new Exception("El servidor no ofrece esta descarga (o redirige). Revisá la fuente de actualizaciones.");
    }
    return connection;
  }

  /**
   * Accepts only JSON numbers with no fractional part. For example, 3 or 3.0 gives 3, while 3.5,
   * the string "3" or a missing key throws.
   */
  private long integer(JSONObject value, String name) throws Exception {
    Object number = value.get(name);
    if (!(number instanceof Number)) throw new Exception("Catálogo de versiones inválido.");
    double raw = ((Number) number).doubleValue();
    long whole = ((Number) number).longValue();
    if (!Double.isFinite(raw) || raw != whole) throw new Exception("Catálogo de versiones inválido.");
    return whole;
  }

  /**
   * The catalog body is capped at 16000 bytes and 20 seconds. The limits are checked only after
   * each read returns, and a single stalled read is bounded by the connection's read timeout.
   */
  private JSONObject metadata() throws Exception {
    URI uri = UpdatePolicy.source(source());
    HttpsURLConnection connection = connect(uri);
    try (InputStream input = connection.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      long deadline = SystemClock.elapsedRealtime() + 20000;
      while ((read = input.read(buffer)) != -1) {
        // With 14000 bytes buffered and a 4096-byte read, 18096 exceeds 16000, so the call fails
        // before that chunk is written.
        if (output.size() + read > 16000 || SystemClock.elapsedRealtime() > deadline) {
          throw new Exception("Catálogo demasiado grande o descarga lenta.");
        }
        output.write(buffer, 0, read);
      }
      JSONObject value = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
      // Both schema fields must be 1, the channel must be pilot, the appId must be this package,
      // and versionName must be three dot-separated groups of 1 to 4 digits, such as 2.10.0.
      if (integer(value, "schema") != 1
        || integer(value, "dataSchema") != 1
        || !"pilot".equals(value.getString("channel"))
        || !getContext().getPackageName().equals(value.getString("appId"))
        || !value.getString("versionName").matches("\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}")) {
        throw new Exception("Canal, aplicación o datos incompatibles. No se reemplazó nada.");
      }
      long versionCode = integer(value, "versionCode");
      long size = integer(value, "size");
      long minSdk = integer(value, "minSdk");
      // sha256 must be 64 lowercase hex characters, because it is later compared as a plain string
      // with UpdatePolicy.hex output.
      if (versionCode < 1 || versionCode > 2100000000L
        || size < 1 || size > UpdatePolicy.MAX_BYTES
        || minSdk < 24 || minSdk > 100
        || !value.getString("sha256").matches("[a-f0-9]{64}")) {
        throw new Exception("Catálogo de versiones inválido.");
      }
      // There must be 1 to 8 notes, and each must be a non-blank string of at most 240 characters.
      org.json.JSONArray notes = value.getJSONArray("notes");
      if (notes.length() < 1 || notes.length() > 8) throw new Exception("Novedades inválidas.");
      for (int index = 0; index < notes.length(); index += 1) {
        if (!(notes.get(index) instanceof String) || notes.getString(index).trim().isEmpty() || notes.getString(index).length() > 240) {
          throw new Exception("Novedades inválidas.");
        }
      }
      // The whole object is returned, including any fields not checked above, and it reaches the
      // web layer unchanged.
      return value;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Only reads and validates the catalog; nothing is downloaded and prepared is left as it is.
   */
  @PluginMethod
  public void check(PluginCall call) {
    execute(call, () -> call.resolve(new JSObject(metadata().toString())));
  }

  /**
   * Returns each signer's encoded certificate, or null when the package info carries none.
   */
  private byte[][] signers(PackageInfo info) {
    android.content.pm.Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    } else {
      signatures = info.signatures;
    }
    if (signatures == null) return null;
    byte[][] values = new byte[signatures.length][];
    for (int index = 0; index < signatures.length; index += 1) values[index] = signatures[index].toByteArray();
    return values;
  }

  /**
   * The cheap checks run first: the policy check on the catalog values, then the file length, then
   * a streamed SHA-256 hash. Only after those is the APK parsed to compare its package, version,
   * signer and minSdk with the installed app and the catalog.
   */
  private void verify(File file, JSONObject meta) throws Exception {
    PackageInfo installedPackage = installed();
    UpdatePolicy.candidate(
      installedPackage.packageName,
      meta.getString("appId"),
      code(installedPackage),
      meta.getLong("versionCode"),
      Build.VERSION.SDK_INT,
      meta.getInt("minSdk"),
      meta.getLong("size"),
      meta.getString("sha256")
    );
    if (file.length() != meta.getLong("size")) throw new Exception("Descarga incompleta. No se instalará.");
    java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[16384];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    if (!UpdatePolicy.hex(digest.digest()).equals(meta.getString("sha256"))) {
      throw new Exception("El archivo cambió o está dañado. No se instalará.");
    }
    PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags());
    if (archive == null
      || !installedPackage.packageName.equals(archive.packageName)
      || code(archive) != meta.getLong("versionCode")
      || !meta.getString("versionName").equals(archive.versionName)
      || !UpdatePolicy.sameSigner(signers(installedPackage), signers(archive))
      || archive.applicationInfo == null
      || archive.applicationInfo.minSdkVersion != meta.getInt("minSdk")) {
      throw new Exception("El APK no corresponde a la aplicación, versión o firma esperada.");
    }
  }

  /**
   * The catalog is fetched again, and its sha256 must equal the one the caller got from check. If
   * the published build changed in between, the download fails instead of fetching an APK the user
   * was not shown.
   */
  @PluginMethod
  public void download(PluginCall call) {
    execute(call, () -> {
      JSONObject meta = metadata();
      if (!meta.getString("sha256").equals(call.getString("sha256"))) {
        throw new Exception("La versión publicada cambió. Volvé a buscar actualizaciones.");
      }
      PackageInfo installedPackage = installed();
      UpdatePolicy.candidate(
        installedPackage.packageName,
        meta.getString("appId"),
        code(installedPackage),
        meta.getLong("versionCode"),
        Build.VERSION.SDK_INT,
        meta.getInt("minSdk"),
        meta.getLong("size"),
        meta.getString("sha256")
      );
      File partial = new File(directory(), "download.part");
      // Cleared before any bytes arrive, so a failed download leaves nothing ready, even if an
      // older verified.apk is still on disk.
      prepared = null;
      URI uri = UpdatePolicy.source(source()).resolve("/updates/nexo-" + meta.getLong("versionCode") + ".apk");
      HttpsURLConnection connection = connect(uri);
      try {
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(partial)) {
          // The value is -1 when the server sends no length. That is allowed, because the byte
          // count below still enforces the declared size.
          long declared = connection.getContentLengthLong();
          if (declared >= 0 && declared != meta.getLong("size")) {
            throw new Exception("Tamaño de descarga inesperado.");
          }
          byte[] buffer = new byte[16384];
          int read;
          long total = 0;
          long deadline = SystemClock.elapsedRealtime() + 300000;
          while ((read = input.read(buffer)) != -1) {
            total += read;
            // Checked before writing, so the partial file never grows past the catalog size. The
            // whole download is limited to five minutes.
            if (total > meta.getLong("size") || SystemClock.elapsedRealtime() > deadline) {
              throw new Exception("Descarga excedida o incompleta.");
            }
            output.write(buffer, 0, read);
          }
          // Forces the bytes to disk before they are hashed and renamed.
          output.getFD().sync();
        }
        verify(partial, meta);
        File verified = apk();
        // Any older verified.apk is removed first so the rename can take its place.
        if (verified.exists() && !verified.delete()) throw new IOException("No se pudo preparar el instalador.");
        if (!partial.renameTo(verified)) throw new IOException("No se pudo preparar el instalador.");
        prepared = meta;
        call.resolve(new JSObject(meta.toString()));
      } finally {
        // After a successful rename the partial file no longer exists, so this only cleans up
        // after failures.
        partial.delete();
        connection.disconnect();
      }
    });
  }

  /**
   * Holds the lock shared with OfflineStorePlugin while it copies the raw store bytes to a
   * separate file. If the store is absent, it passes only when no revision was expected. If the
   * store is present, its format must be 1 and its revision must match expected.
   */
  private void backup(String expected) throws Exception {
    synchronized (OfflineStorePlugin.LOCK) {
      AtomicFile store = new AtomicFile(new File(getContext().getNoBackupFilesDir(), "nexo-pilot-v1.json"));
      byte[] source;
      try {
        source = store.readFully();
      } catch (FileNotFoundException empty) {
        if (expected != null) throw new Exception("La copia local cambió. Volvé a abrirla.");
        return;
      }
      // A store above 20,000,000 bytes stops the update instead of being copied.
      if (source.length > 20000000) {
        throw new Exception("La copia local requiere revisión antes de actualizar.");
      }
      JSONObject value = new JSONObject(new String(source, StandardCharsets.UTF_8));
      if (expected == null || value.getInt("format") != 1 || !expected.equals(value.getString("revision"))) {
        throw new Exception("La copia local cambió. Desbloqueala y volvé a intentar.");
      }
      AtomicFile destination = new AtomicFile(new File(
        getContext().getNoBackupFilesDir(),
        "nexo-before-update-v1.json"
      ));
      // If writing fails, failWrite discards the new data, so any earlier backup file stays
      // intact.
      FileOutputStream output = null;
      try {
        output = destination.startWrite();
        output.write(source);
        destination.finishWrite(output);
      } catch (Throwable error) {
        if (output != null) destination.failWrite(output);
        throw error;
      }
    }
  }

  /**
   * Needs the result of a successful download.
   */
  @PluginMethod
  public void install(PluginCall call) {
    execute(call, () -> {
      JSONObject meta = prepared;
      if (meta == null) throw new Exception("Descargá y verificá primero el instalador.");
      // The cached APK is checked again because it may have been replaced or removed since the
      // download.
      verify(apk(), meta);
      // Without permission to install packages, this only opens the system settings screen and
      // resolves permissionRequired. The caller has to call install again after the user grants
      // it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !getContext().getPackageManager().canRequestPackageInstalls()) {
        getActivity().runOnUiThread(() -> {
          try {
            getActivity().startActivity(new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getContext().getPackageName())
            ));
            JSObject result = new JSObject();
            result.put("status", "permissionRequired");
            call.resolve(result);
          } catch (Exception error) {
            call.reject("Android no permite abrir la autorización. Consultá la política de este dispositivo.");
          }
        });
        return;
      }
      // The backup runs before the installer is launched, so a failed or mismatched backup
      // prevents installation.
      backup(call.getString("expectedRevision"));
      // The authority must match a FileProvider declared for the package name plus ".updates". The
      // read grant below lets the installer open this content URI.
      Uri uri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".updates",
        apk()
      );
      getActivity().runOnUiThread(() -> {
        try {
          Intent install = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getActivity().startActivity(install);
          JSObject result = new JSObject();
          result.put("status", "installerOpened");
          call.resolve(result);
        } catch (Exception error) {
          call.reject("No se pudo abrir el instalador de Android. Tus trabajos y el respaldo permanecen guardados.");
        }
      });
    });
  }

  /**
   * shutdownNow interrupts the job that is running and drops any that are queued.
   */
  @Override
  protected void handleOnDestroy() {
    worker.shutdownNow();
    super.handleOnDestroy();
  }
}
