/*
 * Exposes read, write and clear of one JSON file in no-backup storage to the web layer. Every call
 * runs under a shared lock. Write and clear first compare the stored revision with the caller's
 * expected revision, so a stale copy cannot overwrite or delete newer data. Writes go through
 * AtomicFile, which means a failure leaves the previous file in place.
 */
package com.belteto.maintenance.pilot;

import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

@CapacitorPlugin(name = "OfflineStore")
public class OfflineStorePlugin extends Plugin {
  /**
   * The lock is static, so every plugin instance serialises on the same lock and a check followed
   * by its write cannot interleave with another call.
   */
  static final Object LOCK = new Object();

  private AtomicFile file() {
    return new AtomicFile(
        new File(getContext().getNoBackupFilesDir(), "nexo-pilot-v1.json")
    );
  }

  /**
   * A missing file reads as null, which is distinct from an error.
   */
  private String readValue(AtomicFile target) throws Exception {
    try {
      return new String(target.readFully(), StandardCharsets.UTF_8);
    } catch (FileNotFoundException missing) {
      return null;
    }
  }

  private void check(String value, String expected) throws Exception {
    // With no file, the stored revision is null, so expected must also be absent. A stored "7"
    // against an expected "6" rejects. A file without a revision throws a JSONException, which
    // also rejects.
    String current = value == null ? null : new JSONObject(value).getString("revision");
    if (!Objects.equals(current, expected)) {
      throw new Exception(
          "La copia local cambió. Volvé a abrirla; no se sobrescribieron registros.");
    }
  }

  @PluginMethod
  public void read(PluginCall call) {
    synchronized (LOCK) {
      try {
        JSObject result = new JSObject();
        result.put("value", readValue(file()));
        call.resolve(result);
      } catch (Exception error) {
        call.reject("No se pudo leer la copia local. No borres los datos de la app.");
      }
    }
  }

  @PluginMethod
  public void write(PluginCall call) {
    synchronized (LOCK) {
      AtomicFile target = file();
      FileOutputStream output = null;
      try {
        String value = call.getString("value");
        // The limit of 20,000,000 counts UTF-16 chars, not bytes. The format must be 1 or 2, and
        // data must be non-empty.
        if (value == null || value.length() > 20_000_000) {
          throw new Exception("Copia inválida o demasiado grande.");
        }
        JSONObject parsed = new JSONObject(value);
        int format = parsed.getInt("format");
        if ((format != 1 && format != 2) || parsed.getString("data").isEmpty()) {
          throw new Exception("Formato local inválido.");
        }
        // The revision check runs only after the new value has parsed, so an invalid payload never
        // reaches the file.
        check(readValue(target), call.getString("expected"));
        output = target.startWrite();
        output.write(value.getBytes(StandardCharsets.UTF_8));
        target.finishWrite(output);
        // Clearing output after finishWrite stops the catch block from calling failWrite on a
        // stream that has already been committed.
        output = null;
        call.resolve();
      } catch (Exception error) {
        // failWrite discards the partial new file and keeps the last good copy.
        if (output != null) target.failWrite(output);
        call.reject("No se guardó el cambio. Se conserva la última copia válida. " + error.getMessage());
      }
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    synchronized (LOCK) {
      try {
        AtomicFile target = file();
        check(readValue(target), call.getString("expected"));
        // Deletion happens only after the revision check passes. A missing file with no expected
        // revision passes the check and still resolves.
        target.delete();
        call.resolve();
      } catch (Exception error) {
        call.reject("No se pudo quitar la copia local.");
      }
    }
  }
}
