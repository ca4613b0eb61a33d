/*
 * Tests the `WorkDocuments` plugin: saving a PDF where the system file picker points, printing it,
 * and opening video links. `savePdf` posts the call, waits for the picker activity, and feeds it
 * the chosen result. The reply only comes after that result, so it is read with `Harness.reply`.
 * The plugin checks both the PDF content and the file name, and accepts only plain HTTPS video
 * URLs.
 */
package com.belteto.maintenance.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WorkDocumentsTest {
    /**
     * Starts with a PDF header, which is enough to pass the content check; the HTML bytes in a
     * later test are refused.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n1 0 obj".getBytes(StandardCharsets.US_ASCII);
    /**
     * Encoded without line breaks, as the plugin's `data` option carries it.
     */
    private static final String DATA = Base64.encodeToString(PDF, Base64.NO_WRAP);

    private static String savePdf(MainActivity activity, int result, Intent data) throws Exception {
        // Nanosecond time keeps ids distinct between the two saves in one test.
        String id = "save-" + System.nanoTime();
        com.getcapacitor.MessageHandler handler = (com.getcapacitor.MessageHandler)
                shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "WorkDocuments").put("methodName", "savePdf")
                .put("options", Harness.options("name", "Nexo-orden-7.pdf", "data", DATA)).toString());
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = null;
        // Polls up to 500 times for the picker; `getNextStartedActivityForResult` removes it, so
        // each save sees only its own picker.
        for (int i = 0; i < 500 && picker == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            picker = shadow.getNextStartedActivityForResult();
            if (picker == null) Thread.sleep(10);
        }
        // The picker must be a create-document request that suggests the requested file name.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("Nexo-orden-7.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The plugin answers only after this result arrives, whether it is a chosen URI or a
        // cancellation.
        shadow.receiveResult(picker.intent, result, data);
        return Harness.reply(activity, id).toString();
    }

    @Test public void savesThePdfWhereThePickerPoints() throws Exception {
        MainActivity activity = Harness.start();
        Uri target = Uri.parse("content://documents/orden.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Output written to this URI through the content resolver is captured, so the saved bytes
        // can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        JSONObject saved = new JSONObject(savePdf(activity, Activity.RESULT_OK, new Intent().setData(target)));
        assertTrue(saved.toString(), saved.getJSONObject("data").getBoolean("saved"));
        // Exactly the decoded PDF bytes must be written.
        assertArrayEquals(PDF, written.toByteArray());
    }

    @Test public void aCancelledPickerOrAFileUriSavesNothing() throws Exception {
        MainActivity activity = Harness.start();
        JSONObject cancelled = new JSONObject(savePdf(activity, Activity.RESULT_CANCELED, null));
        // A cancelled picker is still a successful call, with `saved` false.
        assertFalse(cancelled.getJSONObject("data").getBoolean("saved"));
        JSONObject file = new JSONObject(savePdf(activity, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/orden.pdf"))));
        // A `file:` URI from the picker fails the call instead of being written.
        assertFalse(file.getBoolean("success"));
    }

    @Test public void refusesDocumentsThatAreNotNamedPdfs() throws Exception {
        MainActivity activity = Harness.start();
        // The name ends in .pdf but the content has no PDF header, so printing is refused.
        assertFalse(Harness.call(activity, "WorkDocuments", "printPdf",
                Harness.options("name", "Nexo-a.pdf", "data", Base64.encodeToString(
                        "<html>not a pdf</html>".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP)))
                .getBoolean("success"));
        // A name with a path component is refused before any picker opens.
        assertFalse(Harness.call(activity, "WorkDocuments", "savePdf",
                Harness.options("name", "../orden.pdf", "data", DATA)).getBoolean("success"));
    }

    @Test public void printsThePdfThroughAndroidsPrintService() throws Exception {
        MainActivity activity = Harness.start();
        // Success here means the PDF reached the print service.
        assertTrue(Harness.call(activity, "WorkDocuments", "printPdf",
                Harness.options("name", "TUIN-orden.pdf", "data", DATA)).getBoolean("success"));
    }

    @Test public void opensOnlyPlainHttpsVideoLinks() throws Exception {
        MainActivity activity = Harness.start();
        // An accepted link is handed unchanged to a `VIEW` intent.
        assertTrue(Harness.call(activity, "WorkDocuments", "openVideo",
                Harness.options("url", "https://video.example/bomba.mp4")).getBoolean("success"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://video.example/bomba.mp4", opened.getDataString());
        // The same link with an explicit port is refused.
        assertFalse(Harness.call(activity, "WorkDocuments", "openVideo",
                Harness.options("url", "https://video.example:8443/bomba.mp4")).getBoolean("success"));
    }
}
