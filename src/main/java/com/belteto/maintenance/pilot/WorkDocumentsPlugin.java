/*
 * Lets the web layer export a generated PDF and open a video link. savePdf validates the PDF,
 * keeps it in pending and opens the system create-document picker. The saved callback then writes
 * it to the chosen content URI. printPdf sends the same validated bytes straight to the Android
 * print framework, and openVideo hands a checked https URL to an external app. Only one save can
 * wait for a location at a time.
 */
package com.belteto.maintenance.pilot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

@CapacitorPlugin(name = "WorkDocuments")
public class WorkDocumentsPlugin extends Plugin {
    private static final int MAX_BYTES = 12 * 1024 * 1024;
    /**
     * Bytes awaiting the save picker; non-null means a save is in progress.
     */
    private byte[] pending;

    /**
     * Accepts names like "Nexo-orden_12.pdf" and Base64 text of 16 characters to 16 MiB. The
     * decoded bytes must be 16 bytes to 12 MiB and start with the "%PDF-" header. Base64.decode
     * throws IllegalArgumentException on malformed input, which callers treat as an invalid
     * document.
     */
    static byte[] decodePdf(String name, String data) {
        if (!name.matches("(?:Nexo|TUIN)-[A-Za-z0-9_.-]{1,150}\\.pdf")
                || data.length() > 16 * 1024 * 1024
                || data.length() < 16)
            throw new IllegalArgumentException("Documento inválido.");
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        if (bytes.length > MAX_BYTES || bytes.length < 16
                || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D'
                || bytes[3] != 'F' || bytes[4] != '-')
            throw new IllegalArgumentException("PDF inválido.");
        return bytes;
    }

    private byte[] pdf(PluginCall call) {
        // Missing keys default to an empty string, which the name pattern and length check both
        // reject.
        return decodePdf(call.getString("name", ""), call.getString("data", ""));
    }

    @PluginMethod public void savePdf(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (pending != null) {
                call.reject("Ya hay un PDF esperando una ubicación.");
                return;
            }
            try {
                // Set before the picker opens so the callback can retrieve the bytes; reset in the
                // catch block if building or starting the intent fails.
                pending = pdf(call);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_TITLE, call.getString("name"));
                startActivityForResult(call, intent, "saved");
            } catch (Exception e) {
                pending = null;
                call.reject("No se pudo preparar el guardado del PDF.");
            }
        });
    }

    /**
     * Takes and clears pending first, so a cancel or error still frees the slot for the next save.
     */
    @ActivityCallback private void saved(PluginCall call, ActivityResult result) {
        byte[] bytes = pending;
        Uri target = null;
        pending = null;
        if (call == null) return;
        // A dismissed picker resolves with saved false rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) {
            JSObject canceled = new JSObject();
            canceled.put("saved", false);
            call.resolve(canceled);
            return;
        }
        if (result.getData() != null) target = result.getData().getData();
        // Only content URIs from the document provider are written.
        if (bytes == null || target == null || !"content".equals(target.getScheme())) {
            call.reject("No se recibió una ubicación de documentos válida. Volvé a exportar.");
            return;
        }
        // Mode "w" opens the destination for writing from the start; a null stream is turned into
        // an IOException so it reaches the reject below.
        try (OutputStream out = getContext().getContentResolver().openOutputStream(target, "w")) {
            if (out == null) throw new IOException();
            out.write(bytes);
            out.flush();
            JSObject ok = new JSObject();
            ok.put("saved", true);
            call.resolve(ok);
        } catch (Exception e) {
            call.reject("No se pudo terminar de guardar el PDF. Revisá el archivo "
                    + "de destino y volvé a exportarlo.");
        }
    }

    /**
     * The PDF is validated on the calling thread, so a bad document rejects before any UI work.
     */
    @PluginMethod public void printPdf(PluginCall call) {
        byte[] bytes;
        try {
            bytes = pdf(call);
        } catch (Exception e) {
            call.reject("PDF inválido para imprimir.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager printer = (PrintManager)
                        getContext().getSystemService(Context.PRINT_SERVICE);
                if (printer == null) throw new IllegalStateException();
                String name = call.getString("name");
                printer.print(name, new PrintDocumentAdapter() {
                    @Override public void onLayout(PrintAttributes oldA, PrintAttributes newA,
                            CancellationSignal cancel, LayoutResultCallback callback,
                            Bundle extras) {
                        if (cancel.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        // The layout counts as changed only when the new attributes differ from
                        // the old, and the page count is left unknown for the print framework.
                        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                                .build(), !newA.equals(oldA));
                    }

                    @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                            CancellationSignal cancel, WriteResultCallback callback) {
                        if (cancel.isCanceled()) {
                            callback.onWriteCancelled();
                            return;
                        }
                        // Writes the whole PDF whatever page ranges were requested and reports
                        // ALL_PAGES. Cancellation is checked again after writing.
                        try (OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                            out.write(bytes);
                            out.flush();
                            if (cancel.isCanceled()) callback.onWriteCancelled();
                            else callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                        } catch (Exception e) {
                            callback.onWriteFailed("No se pudo preparar el PDF para la impresora.");
                        }
                    }
                }, new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                // Resolves as soon as the print job is handed to the print service, not when
                // printing finishes.
                call.resolve();
            } catch (Exception e) {
                call.reject("No se pudo abrir el servicio de impresión de Android. "
                        + "Podés guardar el PDF.");
            }
        });
    }

    /**
     * Only https URLs of up to 600 characters with a host are opened; user info or an explicit
     * port causes a reject.
     */
    @PluginMethod public void openVideo(PluginCall call) {
        try {
            String url = call.getString("url", "");
            URI uri = new URI(url);
            if (url.length() > 600 || !"https".equals(uri.getScheme())
                    || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getPort() != -1)
                throw new IllegalArgumentException();
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo abrir el video en una aplicación externa.");
        }
    }

    /**
     * Drops any bytes still waiting for a location so they are not kept after the plugin is
     * destroyed.
     */
    @Override protected void handleOnDestroy() {
        pending = null;
        super.handleOnDestroy();
    }
}
