/*
 * Shows ARCore augmented-image tracking over printed sheets in a full-screen GLSurfaceView, with a
 * header and footer of controls drawn on top. onCreate builds the views and schedules an expiry.
 * onResume calls startSession, which gets the camera permission, asks for the ARCore install if
 * needed, configures the session with an image database and hands it to the renderer. Button and
 * touch actions are queued onto the GL thread with queueEvent. Callbacks such as trackingStatus
 * and assemblyChanged post back through the main-looper Handler to update controls. Once
 * showFailure sets the failed flag it is never cleared, and it blocks later session starts and
 * control updates.
 */
package com.belteto.maintenance.pilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.io.InputStream;
import java.util.ArrayList;

/** Vista de realidad aumentada que ubica contenido sobre hojas RA impresas. */
public class SpatialActivity extends Activity {
    /**
     * Taken once from SpatialLaunch using the intent's launch key; when it is null or expired,
     * onCreate finishes before building any view.
     */
    private SpatialScene scene;
    /**
     * Content currently shown or recognised; updateSelection replaces it and accepts null while
     * scanning finds no sheet.
     */
    private SpatialPayload payload;
    private GLSurfaceView surface;
    private SpatialRenderer renderer;
    /**
     * Created on the first successful startSession and reused on every later resume; it is closed
     * only in onDestroy.
     */
    private Session session;
    private TextView status;
    private TextView selected;
    private TextView disclosure;
    private TextView modelSize;
    private TextView gestureHint;
    private Button pinModel;
    private Button restoreModel;
    private Button smallerModel;
    private Button largerModel;
    private Button explodeModel;
    private Button pickPart;
    private Button isolatePart;
    private Button placeAgain;
    private LinearLayout modelControls;
    private LinearLayout assemblyControls;
    private LinearLayout sizeControls;
    private LinearLayout spatialFooter;
    private TextView pieceSelection;
    /**
     * Non-null only while the parts dialog is open; the dismiss listener clears it, and showParts
     * refuses to open a second dialog while it is set.
     */
    private AlertDialog partDialog;
    /**
     * -1 means no piece is selected; assemblyChanged sets it and updateSelection resets it, and
     * Aislar is enabled only when it is 0 or more.
     */
    private int selectedPart = -1;
    /**
     * Last size reported through modelSizeChanged; updateSelection reuses it in the size label,
     * and it starts at 30 to match the initial label text.
     */
    private int lastSizeCm = 30;
    /**
     * One-shot flag: the camera permission is requested at most once, and a later resume without
     * the grant fails instead of asking again.
     */
    private boolean permissionRequested;
    private boolean installRequested;
    /**
     * True only between session.resume() and pauseSession; it prevents a double resume and tells
     * onPause whether a live session was running.
     */
    private boolean resumedSession;
    private boolean failed;
    private boolean mayManipulate;
    /**
     * Measured on the elapsedRealtime clock, so changing the wall clock does not move the expiry.
     */
    private long deadline;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String statusMessage = "";

    /**
     * Runs on the main looper when the deadline passes and puts the activity into its failed
     * state.
     */
    private final Runnable expiry = () -> showFailure("La consulta venció. Volvé a la ficha para abrir una copia vigente.");

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScreenPrivacy.apply(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scene = SpatialLaunch.take(getIntent().getStringExtra("launchKey"));
        if (scene == null || scene.expiresAt <= System.currentTimeMillis()) { finish(); return; }
        payload = scene.initial;
        // Remaining validity is capped at ten minutes. For example, a scene that expires in 15
        // minutes gets a deadline 10 minutes from now, and one that expires in 3 minutes keeps 3
        // minutes.
        deadline = SystemClock.elapsedRealtime() + Math.min(600_000L,
                scene.expiresAt - System.currentTimeMillis());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new GLSurfaceView(this);
        surface.setEGLContextClientVersion(2);
        // Asks to keep the GL context across pauses so renderer resources need not be rebuilt;
        // RGBA 8888 with a 16-bit depth buffer and no stencil follows.
        surface.setPreserveEGLContextOnPause(true);
        surface.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer = new SpatialRenderer(this, scene, deadline);
        surface.setRenderer(renderer);
        surface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        surface.setClickable(true);
        // Gestures count only while nothing has failed and the renderer allows manipulation; each
        // gesture is queued onto the GL thread, so renderer state changes only on that thread.
        surface.setOnTouchListener(new PrincipalTouchController(this, new PrincipalTouchController.Listener() {
            @Override public boolean enabled() { return !failed && renderer.canManipulatePrincipal(); }
            @Override public void rotate(float dx, float dy) { surface.queueEvent(() -> renderer.dragPrincipal(dx, dy)); }
            @Override public void scale(float factor) { surface.queueEvent(() -> renderer.zoomPrincipal(factor)); }
            @Override public void tap(float x, float y) { surface.queueEvent(() -> renderer.tapPrincipal(x, y)); }
        }));
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(18), dp(12), dp(18), dp(12));
        header.setBackgroundColor(0xE6192E49);
        header.addView(text("TUIN · REALIDAD AUMENTADA", 16));
        selected = text(scene.scanning
                ? "Esperando hoja RA-A, RA-B, RA-3D o RA-D…"
                : "Seleccionado: " + payload.code + " · " + payload.name, 13);
        header.addView(selected);
        status = text("Preparando cámara…", 14);
        status.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        header.addView(status);
        // Only scanning mode offers the QR switch; it finishes with RESULT_OK and a nextMode extra
        // of "qr".
        if (scene.scanning) {
            Button qr = new Button(this);
            qr.setText("Cambiar a QR");
            qr.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtra("nextMode", "qr"));
                finish();
            });
            header.addView(qr);
        }
        root.addView(header, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        spatialFooter = footer;
        footer.setPadding(dp(14), dp(8), dp(14), dp(10));
        footer.setBackgroundColor(0xE6192E49);
        disclosure = text("", 12);
        footer.addView(disclosure);
        modelSize = text("Maqueta: 30 cm de largo · no es escala 1:1", 13);
        footer.addView(modelSize);
        modelControls = new LinearLayout(this);
        modelControls.setOrientation(LinearLayout.VERTICAL);
        gestureHint = text("Enfocá la hoja quieta y tocá Fijar aquí para explorar el conjunto.", 13);
        modelControls.addView(gestureHint);
        pinModel = new Button(this);
        pinModel.setText("Fijar aquí");
        pinModel.setEnabled(false);
        // Pin, resize and restore start disabled; modelPlacementChanged enables them once the
        // renderer reports a usable placement.
        pinModel.setOnClickListener(v -> { if (!failed) surface.queueEvent(() -> renderer.pinPrincipal()); });
        LinearLayout adjustments = new LinearLayout(this);
        smallerModel = new Button(this);
        smallerModel.setText("Reducir");
        smallerModel.setEnabled(false);
        smallerModel.setOnClickListener(v -> {
            // The renderer receives a signed step: -5 here and +5 for Ampliar. It reports the
            // resulting size back through modelSizeChanged.
            if (!failed) surface.queueEvent(() -> renderer.resizePrincipal(-5));
        });
        restoreModel = new Button(this);
        restoreModel.setText("Restablecer vista");
        restoreModel.setEnabled(false);
        restoreModel.setOnClickListener(v -> {
            if (!failed) surface.queueEvent(renderer::restorePrincipal);
        });
        largerModel = new Button(this);
        largerModel.setText("Ampliar");
        largerModel.setEnabled(false);
        largerModel.setOnClickListener(v -> {
            if (!failed) surface.queueEvent(() -> renderer.resizePrincipal(5));
        });
        LinearLayout pinRow = new LinearLayout(this);
        pinRow.addView(pinModel, new LinearLayout.LayoutParams(0, dp(48), 1));
        pinRow.addView(restoreModel, new LinearLayout.LayoutParams(0, dp(48), 1));
        modelControls.addView(pinRow);
        for (Button b : new Button[]{smallerModel, largerModel})
            adjustments.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Kept as sizeControls so updateSelection can hide the Reducir/Ampliar row for assembly
        // models while keeping the rest of modelControls.
        sizeControls = adjustments;
        modelControls.addView(adjustments);
        assemblyControls = new LinearLayout(this);
        assemblyControls.setOrientation(LinearLayout.VERTICAL);
        pieceSelection = text("Tocá una pieza del conjunto o elegila en Piezas.", 13);
        pieceSelection.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        assemblyControls.addView(pieceSelection);
        LinearLayout actions = new LinearLayout(this);
        explodeModel = new Button(this);
        explodeModel.setText("Desarmar");
        explodeModel.setOnClickListener(v -> {
            if (!failed) surface.queueEvent(renderer::toggleCentrifugal);
        });
        pickPart = new Button(this);
        pickPart.setText("Piezas");
        pickPart.setOnClickListener(v -> showParts());
        isolatePart = new Button(this);
        isolatePart.setText("Aislar");
        isolatePart.setOnClickListener(v -> {
            if (!failed) surface.queueEvent(renderer::isolateCentrifugal);
        });
        for (Button b : new Button[]{explodeModel, pickPart, isolatePart}) {
            b.setTextSize(12);
            actions.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        assemblyControls.addView(actions);
        modelControls.addView(assemblyControls);
        footer.addView(modelControls);
        LinearLayout placeRow = new LinearLayout(this);
        placeAgain = new Button(this);
        placeAgain.setText(scene.scanning ? "Escanear otra hoja" : "Volver a anclar");
        // Drops the current anchor so the sheet must be detected again; the label changes with
        // mode and, in updateSelection, with payload type.
        placeAgain.setOnClickListener(v -> { if (!failed) surface.queueEvent(renderer::resetAnchor); });
        Button close = new Button(this);
        // Close label: "Salir de RA" when scanning, "Volver a visor 3D" for a principal model,
        // otherwise "Volver a ficha".
        close.setText(scene.scanning ? "Salir de RA" : payload.principalModel ? "Volver a visor 3D" : "Volver a ficha");
        close.setOnClickListener(v -> finish());
        placeRow.addView(placeAgain, new LinearLayout.LayoutParams(0, dp(52), 1));
        placeRow.addView(close, new LinearLayout.LayoutParams(0, dp(52), 1));
        footer.addView(placeRow);
        root.addView(footer, footerLayout(getResources().getConfiguration()));
        // Keep the controls clear of system bars and display cutouts.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Padding is replaced, not added, each time insets arrive, so repeated inset passes do
            // not make it grow.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        // Forces a first inset pass now that the root is the content view, so the padding applies
        // before any later inset change.
        root.requestApplyInsets();
        // Puts every control into the disabled state that matches the initial payload; renderer
        // callbacks enable them later.
        updateSelection(payload);
        // Math.max keeps the delay at least 1 ms even if the deadline has already passed during
        // setup.
        ui.postDelayed(expiry, Math.max(1, deadline - SystemClock.elapsedRealtime()));
    }

    /**
     * Rounds dp to pixels; with density 2.75, dp(18) is 18 × 2.75 = 49.5, which rounds to 50 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * In landscape the footer becomes a right-hand sheet: 45% of the screen width, clamped to
     * 260–360 dp. A 640 dp wide screen gives 288 dp; an 900 dp wide one gives 360 dp. In portrait
     * it spans the full width at the bottom.
     */
    private FrameLayout.LayoutParams footerLayout(Configuration configuration) {
        boolean rightSheet = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int width = rightSheet
                ? dp(Math.min(360, Math.max(260, configuration.screenWidthDp * 45 / 100)))
                : FrameLayout.LayoutParams.MATCH_PARENT;
        return new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT,
                rightSheet ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.BOTTOM);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The dialog is closed because its list height was fixed from the orientation when it
        // opened; the footer is re-laid out for the new orientation.
        if (spatialFooter != null) spatialFooter.setLayoutParams(footerLayout(configuration));
        if (partDialog != null) partDialog.dismiss();
    }

    private TextView text(String value, int size) {
        TextView t = new TextView(this);
        t.setText(value); t.setTextColor(Color.WHITE); t.setTextSize(size);
        t.setPadding(0, dp(3), 0, dp(3)); return t;
    }

    @Override
    protected void onResume() {
        ScreenPrivacy.apply(this);
        super.onResume();
        // scene is null when onCreate finished early, and a failed activity never restarts its
        // session.
        if (scene != null && !failed) startSession();
    }

    private void startSession() {
        // resumedSession stops a second resume when onResume and the permission callback both
        // reach this point.
        if (isFinishing() || failed || resumedSession) return;
        if (SystemClock.elapsedRealtime() >= deadline) {
            showFailure("La consulta venció. Volvé a la ficha."); return;
        }
        // The first missing grant triggers a request and returns, and onRequestPermissionsResult
        // re-enters this method. If a later resume still finds no grant, the activity fails
        // instead of asking again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequested) {
                showFailure("Sin permiso de cámara. Volvé a la ficha; el resto de TUIN sigue disponible.");
                return;
            }
            permissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 41);
            return;
        }
        try {
            if (session == null) {
                // userRequestedInstall is true only on the first call. INSTALL_REQUESTED pauses
                // the activity for the installer, and the next onResume calls again with false, so
                // the user is not prompted a second time.
                ArCoreApk.InstallStatus install = ArCoreApk.getInstance()
                        .requestInstall(this, !installRequested);
                if (install == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                    installRequested = true;
                    return;
                }
                session = new Session(this);
                Config config = new Config(session);
                config.setFocusMode(Config.FocusMode.AUTO);
                // Only augmented-image tracking is used, so plane finding, light estimation,
                // depth, cloud anchors and geospatial are all switched off.
                config.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED);
                config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);
                config.setDepthMode(Config.DepthMode.DISABLED);
                config.setCloudAnchorMode(Config.CloudAnchorMode.DISABLED);
                config.setGeospatialMode(Config.GeospatialMode.DISABLED);
                // Chooses the image database from the mode. Scanning uses the scan database.
                // Otherwise only scene.initial matters: an assembly model gets the breakdown
                // database, and anything else gets the RA-01 database.
                try (InputStream db = getAssets().open(scene.scanning
                        ? "spatial/nexo-ra-scan-v2.imgdb"
                        : scene.initial.centrifugalModel
                        ? "spatial/tuin-ra-despiece.imgdb" : "spatial/nexo-ra-01.imgdb")) {
                    config.setAugmentedImageDatabase(AugmentedImageDatabase.deserialize(session, db));
                }
                session.configure(config);
            }
            // Runs on every resume, including reuse of the stored session; the renderer gets the
            // session before surface.onResume restarts drawing.
            session.resume();
            resumedSession = true;
            renderer.session = session;
            surface.onResume();
        } catch (UnavailableUserDeclinedInstallationException e) {
            showFailure("No se instaló Servicios de Google Play para RA. Podés volver y usar el visor QR.");
        } catch (Exception e) {
            showFailure("No se pudo iniciar la RA. Revisá Servicios de Google Play para RA y el permiso de cámara; cerrá otras cámaras y volvé a intentar.");
        }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        // Request code 41 matches startSession; an empty result array, as after a cancelled
        // request, counts as a denial.
        if (req == 41 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startSession();
        else if (req == 41) showFailure("Permiso de cámara no concedido. Podés volver a la ficha.");
    }

    /**
     * The status text view is a polite live region; skipping an identical message avoids a
     * redundant setText and a repeated announcement. The work is posted to the main looper,
     * whatever thread calls this.
     */
    void trackingStatus(String value) {
        ui.post(() -> {
            if (failed || isFinishing() || value.equals(statusMessage)) return;
            statusMessage = value;
            status.setText(value);
        });
    }

    /**
     * Posts to the main looper and drops the change once the activity has failed or is finishing.
     */
    void selectionChanged(SpatialPayload next) { ui.post(() -> { if (!failed && !isFinishing()) updateSelection(next); }); }

    /**
     * Resets every control to disabled and unselected for the new payload. modelPlacementChanged
     * and assemblyChanged then re-enable controls according to what the renderer reports.
     */
    private void updateSelection(SpatialPayload next) {
        payload = next;
        boolean principal = next != null && next.principalModel;
        boolean centrifugal = next != null && next.centrifugalModel;
        mayManipulate = false;
        selectedPart = -1;
        modelControls.setVisibility(principal ? View.VISIBLE : View.GONE);
        modelSize.setVisibility(principal ? View.VISIBLE : View.GONE);
        assemblyControls.setVisibility(centrifugal ? View.VISIBLE : View.GONE);
        // modelControls is visible only for principal models, so the size row shows only for a
        // principal model that is not an assembly.
        sizeControls.setVisibility(centrifugal ? View.GONE : View.VISIBLE);
        explodeModel.setEnabled(false);
        pickPart.setEnabled(false);
        isolatePart.setEnabled(false);
        explodeModel.setText("Desarmar");
        isolatePart.setText("Aislar");
        pieceSelection.setText("Tocá una pieza del conjunto o elegila en Piezas.");
        placeAgain.setText(principal ? "Volver a ubicar" : scene.scanning ? "Escanear otra hoja" : "Volver a anclar");
        pinModel.setEnabled(false);
        restoreModel.setEnabled(false);
        smallerModel.setEnabled(false);
        largerModel.setEnabled(false);
        pinModel.setText("Fijar aquí");
        gestureHint.setText("Enfocá la hoja quieta y tocá Fijar aquí para explorar el conjunto.");
        if (scene.scanning) selected.setText(next == null ? "Esperando hoja RA-A, RA-B, RA-3D o RA-D…"
                : "Hoja reconocida: " + next.code + " · " + next.name);
        // With no recognised sheet, only the prompt is shown; the size label keeps its previous
        // text.
        if (next == null) { disclosure.setText("Enfocá una sola hoja RA completa. Referencia visual local, sin identificación certificada de una máquina."); return; }
        // Reuses lastSizeCm, so switching payload keeps the last reported size instead of going
        // back to 30.
        modelSize.setText((centrifugal ? "Conjunto armado: " : "Maqueta: ") + lastSizeCm + " cm de largo · no es escala 1:1");
        // Disclosure in order: assembly text, then principal-model text, otherwise a reference
        // text whose last sentence depends on whether demoValues is null.
        disclosure.setText(centrifugal
                ? "RA-D horizontal · Modelo genérico de consulta, sin sensores conectados."
                : principal
                ? "Hoja horizontal sobre una mesa. Maqueta independiente de las booster, sin sensores ni órdenes. No es escala 1:1 ni comprueba distancias."
                : (scene.scanning ? "Referencia espacial. " : "RA-01 solo ubica el equipo elegido. ")
                + "No certifica identidad física ni seguridad. "
                + (next.demoValues == null ? "Copia descargada, sin tags en vivo."
                : "Presión, horas y temperatura SIMULADAS, sin sensores conectados."));
    }

    void modelSizeChanged(int sizeCm) {
        ui.post(() -> {
            // The size is stored even after a failure, so it stays current; only the label update
            // is skipped.
            lastSizeCm = sizeCm;
            if (!failed && !isFinishing() && modelSize != null)
                modelSize.setText((payload != null && payload.centrifugalModel ? "Conjunto armado: " : "Maqueta: ") + sizeCm + " cm de largo · no es escala 1:1");
        });
    }

    void modelPlacementChanged(boolean canPin, boolean canManipulate, boolean pinned) {
        ui.post(() -> {
            // Placement reports matter only for principal models; any other payload, or none,
            // leaves the controls as updateSelection set them.
            if (failed || isFinishing() || payload == null || !payload.principalModel) return;
            mayManipulate = canManipulate;
            pinModel.setEnabled(canPin);
            pinModel.setText(pinned ? "Fijada en este lugar" : "Fijar aquí");
            restoreModel.setEnabled(canManipulate);
            smallerModel.setEnabled(canManipulate);
            largerModel.setEnabled(canManipulate);
            explodeModel.setEnabled(canManipulate && payload.centrifugalModel);
            pickPart.setEnabled(canManipulate && payload.centrifugalModel);
            // Isolation also needs a selected piece, which assemblyChanged records in
            // selectedPart.
            isolatePart.setEnabled(canManipulate && payload.centrifugalModel && selectedPart >= 0);
            gestureHint.setText(pinned
                    ? "Arrastrá para girar · 2 dedos: tamaño · Podés rodear el conjunto."
                    : "Enfocá la hoja quieta y tocá Fijar aquí para explorar el conjunto.");
        });
    }

    /**
     * Inside this method the int parameter selected hides the header TextView field of the same
     * name.
     */
    void assemblyChanged(boolean exploded, int selected, boolean isolated) {
        ui.post(() -> {
            if (failed || isFinishing() || payload == null || !payload.centrifugalModel) return;
            selectedPart = selected;
            explodeModel.setText(exploded ? "Armar" : "Desarmar");
            isolatePart.setText(isolated ? "Conjunto" : "Aislar");
            // Uses mayManipulate from the last placement report, so isolation stays off until the
            // model can be manipulated.
            isolatePart.setEnabled(mayManipulate && selected >= 0);
            pieceSelection.setText(selected < 0 ? "Tocá una pieza del conjunto o elegila en Piezas."
                    : payload.assemblyDefinition.code(selected) + " · " + payload.assemblyDefinition.name(selected));
        });
    }

    /**
     * Decomposes accents, strips combining marks and lowercases with the root locale. For example,
     * "Válvula" becomes "Va" plus a combining acute, then "Valvula", then "valvula", so searches
     * ignore accents and case.
     */
    private static String searchKey(String value) {
        return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
    }

    private void showParts() {
        // Opens only for a manipulable assembly model and never while a dialog is already open.
        if (failed || !mayManipulate || payload == null || !payload.centrifugalModel
                || partDialog != null) return;
        LinearLayout dialog = new LinearLayout(this);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setPadding(dp(16), dp(8), dp(16), dp(4));
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("Buscar pieza o referencia");
        search.setContentDescription("Buscar piezas del conjunto en RA");
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        dialog.addView(search);
        ListView list = new ListView(this);
        // The list height is fixed when the dialog opens (180 dp in landscape, 280 dp otherwise),
        // which is why a configuration change dismisses it.
        dialog.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE ? 180 : 280)));
        // Maps each list row to its component index, because filtering makes row positions differ
        // from component indexes.
        ArrayList<Integer> visible = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        list.setAdapter(adapter);
        // Rebuilds both lists on each keystroke. An empty query matches every component, since
        // contains("") is true. The label joins code, name and group, so a match in any of them
        // keeps the row.
        Runnable filter = () -> {
            String query = searchKey(search.getText().toString().trim());
            ArrayList<String> values = new ArrayList<>();
            visible.clear();
            for (int i = 0; i < payload.assemblyDefinition.components; i++) {
                String label = payload.assemblyDefinition.code(i) + " · "
                        + payload.assemblyDefinition.name(i) + "\n" + payload.assemblyDefinition.group(i);
                if (searchKey(label).contains(query)) { visible.add(i); values.add(label); }
            }
            adapter.clear();
            adapter.addAll(values);
            adapter.notifyDataSetChanged();
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { filter.run(); }
            public void afterTextChanged(Editable s) {}
        });
        // Fills the list before showing it, with all components because the query is empty.
        filter.run();
        partDialog = new AlertDialog.Builder(this).setTitle("Piezas · " + payload.name)
                .setView(dialog).setNegativeButton("Volver a la cámara", (d, w) -> {}).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores positions outside visible in case a click arrives for a row no longer in the
            // filtered list.
            if (position < 0 || position >= visible.size()) return;
            int part = visible.get(position);
            // The selection is applied on the GL thread.
            surface.queueEvent(() -> renderer.selectCentrifugal(part));
            if (partDialog != null) partDialog.dismiss();
        });
        // Every dismissal path (button, outside tap, configuration change, failure or destroy)
        // clears the field, so the dialog can be opened again.
        partDialog.setOnDismissListener(d -> partDialog = null);
        partDialog.show();
        ScreenPrivacy.apply(this, partDialog.getWindow());
    }

    void showFailure(String message) {
        // Can be called from any thread; calls off the main looper re-post themselves so views are
        // touched only on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(() -> showFailure(message));
            return;
        }
        // Only the first failure is shown; later messages are ignored once failed is set.
        if (failed || isFinishing()) return;
        failed = true;
        status.setText(message);
        pauseSession();
        // The camera view is hidden and tracking stops; only the message and the controls remain.
        surface.setVisibility(View.GONE);
        if (partDialog != null) partDialog.dismiss();
    }

    /**
     * Can run more than once: session.pause runs only while a session is resumed, and its
     * exceptions are ignored.
     */
    private void pauseSession() {
        if (surface != null) surface.onPause();
        if (renderer != null) {
            // Anchors are dropped on pause; the sheet has to be detected again.
            renderer.resetAnchor();
            // The renderer loses the session reference so it stops using a paused session.
            renderer.session = null;
        }
        if (session != null && resumedSession) {
            try { session.pause(); } catch (Exception ignored) {}
        }
        resumedSession = false;
    }

    @Override protected void onPause() {
        // Captured before pauseSession clears the flag. A permission dialog or the ARCore
        // installer pauses the activity while no session is running, so those pauses do not finish
        // it.
        boolean wasRunning = resumedSession;
        pauseSession();
        super.onPause();
        // Leaving a live or failed AR session closes the activity.
        if ((wasRunning || failed) && !isFinishing()) finish();
    }

    @Override protected void onDestroy() {
        if (partDialog != null) partDialog.dismiss();
        // Removes the pending expiry and any posted control updates so nothing touches views after
        // destruction.
        ui.removeCallbacksAndMessages(null);
        pauseSession();
        // The session is closed only after it has been paused.
        if (session != null) { session.close(); session = null; }
        if (renderer != null) renderer.releaseBitmap();
        payload = null; scene = null;
        super.onDestroy();
    }
}
