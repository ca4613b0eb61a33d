/*
 * Drives an ARCore augmented-reality view: each frame it draws the camera image, looks for a
 * recognised image sheet, anchors content to it, and draws either a generated text card or a 3D
 * model on that anchor. onSurfaceCreated builds the GL programs and textures, and onDrawFrame does
 * the per-frame work. That work runs in order: session update, background, image selection, anchor
 * creation, tracking policies, status text, then drawing. Gesture and pin methods share state with
 * the frame loop through volatile fields. They act only while a tracked frame was seen within the
 * last 250 ms.
 */
package com.belteto.maintenance.pilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.ar.core.Anchor;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.Camera;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the renderer callbacks, and holds the GL handles, matrices and selection state that
 * the frame loop and the gesture methods both read.
 */
final class SpatialRenderer implements GLSurfaceView.Renderer {
    private final SpatialActivity host;
    private final long deadline;
    private final SpatialScene scene;
    /**
     * Read once per frame into a local, so a session swapped in meanwhile does not change halfway
     * through a frame.
     */
    volatile Session session;
    /**
     * Starts at 1, and onSurfaceChanged keeps it at least 1, so display geometry and picking never
     * get a zero size.
     */
    private int width = 1, height = 1;
    private final SpatialTrackingPolicy policy = new SpatialTrackingPolicy();
    /**
     * Full-screen quad in normalized device coordinates, with corners in triangle-strip order
     * (bottom-left, bottom-right, top-left, top-right).
     */
    private final FloatBuffer screen = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * Overwritten every frame by transformCoordinates2d with the camera texture coordinates that
     * match each corner of the screen quad.
     */
    private final FloatBuffer cameraUv = floats(0,0,0,0,0,0,0,0);
    /**
     * Card texture coordinates, in the same corner order as the quad built in selectImage.
     */
    private final FloatBuffer uv = floats(0,0,0,1,1,0,1,1);
    private FloatBuffer quad;
    private final float[] projection = new float[16], view = new float[16];
    private final float[] model = new float[16], mv = new float[16], mvp = new float[16];
    private int backgroundProgram, cardProgram, cameraTexture, cardTexture;
    private PrincipalMeshRenderer principalMesh;
    private Bitmap card;
    private AugmentedImage image;
    private Anchor anchor;
    private String lastMessage = "";
    private float cardHalfHeight;
    /**
     * The notified* flags cache the last placement values sent to the host, so
     * publishModelControls only calls it on a change.
     */
    private boolean principal, centrifugal, ready, notifiedControls, notifiedPin, notifiedManipulate, notifiedPinned;
    private final CentrifugalAssembly assembly = new CentrifugalAssembly();
    /**
     * -1 means no model frame has been drawn since the last reset; tapPrincipal refuses taps until
     * a draw stamps it.
     */
    private long lastModelFrameAt = -1L;
    private final PrincipalModelPolicy modelSettings = new PrincipalModelPolicy();
    private final PrincipalPlacementPolicy placement = new PrincipalPlacementPolicy();
    private volatile boolean canPin, canManipulate;
    /**
     * Time of the last frame that reached the tracking policies; -1 after a reset blocks all
     * manipulation.
     */
    private volatile long lastTrackingAt = -1L;
    /**
     * Starts at -1 so the first model selection always reports its size.
     */
    private int notifiedLength = -1;

    SpatialRenderer(SpatialActivity host, SpatialScene scene, long deadline) {
        this.host = host; this.deadline = deadline; this.scene = scene;
    }

    /**
     * Builds a direct, native-order buffer, as glVertexAttribPointer needs for client-side arrays.
     * It rewinds to 0 so readers start at the first value.
     */
    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0); return buffer;
    }

    /**
     * Runs with a new GL context. Any exception here leaves ready false, which makes onDrawFrame
     * only clear the screen.
     */
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            backgroundProgram = program(
                    "attribute vec2 position;attribute vec2 texcoord;varying vec2 uv;"
                            + "void main(){gl_Position=vec4(position,0.,1.);uv=texcoord;}",
                    "#extension GL_OES_EGL_image_external : require\nprecision mediump float;"
                            + "uniform samplerExternalOES image;varying vec2 uv;"
                            + "void main(){gl_FragColor=texture2D(image,uv);}");
            cameraTexture = texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            // The mesh is not built here; selectImage creates it when it finds principalMesh null,
            // so a new context gets fresh mesh GL objects.
            principalMesh = null;
            cardProgram = program(
                    "attribute vec3 position;attribute vec2 texcoord;uniform mat4 mvp;varying vec2 uv;"
                            + "void main(){gl_Position=mvp*vec4(position,1.);uv=texcoord;}",
                    "precision mediump float;uniform sampler2D image;varying vec2 uv;"
                            + "void main(){gl_FragColor=texture2D(image,uv);}");
            cardTexture = texture(GLES20.GL_TEXTURE_2D);
            // Clears any selection and anchor, so content is picked afresh for this surface.
            resetAnchor();
            ready = true;
        } catch (Exception e) {
            ready = false;
            // If the failure came before resetAnchor ran, principal still holds its earlier value
            // and chooses the message.
            host.showFailure(principal
                    ? "No se pudo cargar la maqueta 3D incluida. Volvé al visor; tus trabajos no cambiaron."
                    : "No se pudo preparar la vista espacial. Volvé a la ficha y usá el visor QR.");
        }
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The stored size is clamped to at least 1, while glViewport below gets the raw values.
        this.width = Math.max(1, width); this.height = Math.max(1, height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override public void onDrawFrame(GL10 gl) {
        // The clear happens before every early return, so frames with nothing to draw show this
        // dark colour instead of stale content.
        GLES20.glClearColor(0.04f, 0.07f, 0.11f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Session current = session;
        if (current == null || !ready) return;
        // Past the deadline, every frame shows the failure again and draws nothing.
        if (SystemClock.elapsedRealtime() >= deadline) {
            host.showFailure("La consulta venció. Volvé a abrirla desde la ficha.");
            return;
        }
        try {
            // Geometry and texture name are set before update, so the frame and
            // transformCoordinates2d use the current rotation and size.
            current.setDisplayGeometry(host.getWindowManager().getDefaultDisplay().getRotation(), width, height);
            current.setCameraTextureName(cameraTexture);
            Frame frame = current.update();
            // A frame with a zero timestamp is skipped before any background is drawn.
            if (frame.getTimestamp() == 0) return;
            drawBackground(frame);
            Camera camera = frame.getCamera();
            boolean cameraTracks = camera.getTrackingState() == TrackingState.TRACKING;
            // A pinned anchor whose tracking stopped cannot recover, so the placement is dropped
            // and the user is asked to rescan.
            if (placement.isPinned() && anchor != null
                    && anchor.getTrackingState() == TrackingState.STOPPED) {
                resetAnchor();
                report("Se perdió la ubicación. Volvé a enfocar la hoja de la bomba para colocarla.");
                return;
            }
            // An unpinned selection whose image stopped tracking is cleared, so the search below
            // can pick a sheet again.
            if (!placement.isPinned() && image != null
                    && image.getTrackingState() == TrackingState.STOPPED) resetAnchor();
            if (!placement.isPinned() && image == null) {
                // Takes the first image that is fully tracked and that the scene can resolve to a
                // payload; the rest are ignored this frame.
                for (AugmentedImage candidate : current.getAllTrackables(AugmentedImage.class)) {
                    if (fullyTracked(candidate) && scene.resolve(candidate.getName(), candidate.getIndex()) != null) {
                        selectImage(candidate); break;
                    }
                }
            } else if (!placement.isPinned() && scene.scanning && image != null && !fullyTracked(image)) {
                // While scanning, switch to another sheet once the current one is no longer fully tracked.
                for (AugmentedImage candidate : current.getAllTrackables(AugmentedImage.class)) {
                    if (candidate != image && fullyTracked(candidate)
                            && scene.resolve(candidate.getName(), candidate.getIndex()) != null) {
                        resetAnchor(); selectImage(candidate); break;
                    }
                }
            }
            boolean fullTracking = cameraTracks && image != null
                    && image.getTrackingState() == TrackingState.TRACKING
                    && image.getTrackingMethod() == AugmentedImage.TrackingMethod.FULL_TRACKING;
            // The anchor is created once, at the image centre, the first time full tracking holds.
            // It stays until resetAnchor or pinPrincipal replaces it.
            if (fullTracking && anchor == null) anchor = image.createAnchor(image.getCenterPose());
            long now = SystemClock.elapsedRealtime();
            boolean anchorTracks = anchor != null && anchor.getTrackingState() == TrackingState.TRACKING;
            placement.observe(cameraTracks, fullTracking, anchorTracks, now);
            // Stamped on every frame that gets here; canManipulatePrincipal allows gestures only
            // within 250 ms of this.
            lastTrackingAt = now;
            publishModelControls(now);
            // A pinned model skips SpatialTrackingPolicy and is drawn only when the placement
            // policy allows it.
            if (principal && placement.isPinned()) {
                if (!placement.canDraw(now)) {
                    report("Seguimiento interrumpido · maqueta oculta. Mové suavemente la tablet para recuperar la ubicación o volvé a ubicarla.");
                    return;
                }
                report("Maqueta fija en este lugar · podés rodearla. Un dedo gira; dos dedos cambian el tamaño.");
            } else {
            SpatialTrackingPolicy.State state = policy.update(cameraTracks, fullTracking,
                    anchor != null && anchor.getTrackingState() == TrackingState.TRACKING, now);
            if (state == SpatialTrackingPolicy.State.TRACKED) {
                report(principal
                        ? "Modelo localizado · tocá Fijar aquí con la hoja horizontal y quieta."
                        : "Etiqueta localizada · tarjeta anclada. Movete suavemente; dejá la hoja quieta.");
            } else if (state == SpatialTrackingPolicy.State.ESTIMATED) {
                report("Etiqueta fuera de vista · posición estimada por hasta 3 segundos.");
            } else if (state == SpatialTrackingPolicy.State.LOST) {
                report("Posición no confiable · contenido oculto. Volvé a enfocar la hoja o apuntá a otra.");
            } else {
                report(cameraTracks
                        ? (scene.scanning ? "Cámara RA lista · esperando RA-A, RA-B, RA-3D o RA-D. Enfocá una sola hoja completa."
                        : (scene.initial.centrifugalModel
                        ? "Enfocá la hoja RA-D completa, horizontal y bien iluminada."
                        : "Enfocá el dibujo RA-01 completo desde 40–60 cm, con buena luz."))
                        : "Buscando posición · mové suavemente la tablet y mejorá la iluminación.");
            }
            // When the policy gives up on the anchor, the selection is reset and nothing is drawn
            // this frame.
            if (policy.shouldDetach(now)) { resetAnchor(); return; }
            if (!SpatialTrackingPolicy.canDraw(state) || anchor == null) return;
            }
            // Near and far planes are 0.05 and 20 in ARCore world units (metres).
            camera.getProjectionMatrix(projection, 0, 0.05f, 20.0f);
            camera.getViewMatrix(view, 0);
            anchor.getPose().toMatrix(model, 0);
            if (principal) {
                if (centrifugal) {
                    // The exploded centrifugal model gets the current opening amount and selection
                    // before its pose is applied.
                    principalMesh.assembly(assembly.amount(now), assembly.selected(), assembly.isolated());
                    principalMesh.applyExplodedPose(model, modelSettings);
                } else {
                    PrincipalMeshRenderer.applyPose(model, modelSettings, principalMesh.longest,
                            principalMesh.center, principalMesh.halfExtents);
                }
            } else {
                // Places the card beside the sheet in the anchor's frame: 0.015 up, and back by
                // half its height plus 0.10. For example, a 1024×640 card has half-height 0.075,
                // so the offset on z is -0.175.
                Matrix.translateM(model, 0, 0, 0.015f, -(cardHalfHeight + 0.10f));
            }
            // mv = view·model and mvp = projection·mv; tapPrincipal picks with the mvp kept from
            // the last drawn frame.
            Matrix.multiplyMM(mv, 0, view, 0, model, 0);
            Matrix.multiplyMM(mvp, 0, projection, 0, mv, 0);
            if (principal) principalMesh.draw(mvp, mv); else drawCard();
            // Stamped only after a model draw, so taps are tested against a matrix that was
            // actually on screen.
            if (principal) lastModelFrameAt = now;
        } catch (Exception e) {
            host.showFailure("Se interrumpió el seguimiento espacial. Volvé a la ficha y abrí RA otra vez. No se modificaron tus trabajos.");
        }
    }

    /**
     * Full tracking means the image is both TRACKING and followed by its own pose, not just its
     * last known one.
     */
    private static boolean fullyTracked(AugmentedImage image) {
        return image.getTrackingState() == TrackingState.TRACKING
                && image.getTrackingMethod() == AugmentedImage.TrackingMethod.FULL_TRACKING;
    }

    /**
     * Runs on the GL thread inside onDrawFrame, because it may create a mesh and upload a card
     * texture.
     */
    private void selectImage(AugmentedImage selected) throws Exception {
        SpatialPayload payload = scene.resolve(selected.getName(), selected.getIndex());
        // An unresolvable image leaves the earlier state untouched.
        if (payload == null) return;
        principal = payload.principalModel;
        centrifugal = payload.centrifugalModel;
        modelSettings.reset();
        if (centrifugal) assembly.use(payload.assemblyDefinition); else assembly.reset();
        // Any earlier card bitmap is recycled before a new model or card replaces it.
        releaseBitmap();
        if (principal) {
            // The mesh is reused only when the payload has the very same definition object;
            // otherwise the old one is released and the model is loaded from assets.
            if (principalMesh == null || principalMesh.definition != payload.assemblyDefinition) {
                if (principalMesh != null) principalMesh.release();
                principalMesh = new PrincipalMeshRenderer(
                        PrincipalGlb.fromAssets(host.getAssets(), payload.assemblyDefinition),
                        payload.assemblyDefinition);
            }
            notifiedLength = modelSettings.lengthCm();
            host.modelSizeChanged(notifiedLength);
        } else {
            card = makeCard(payload);
            // The card is 0.24 wide (±0.12), so its half-height keeps the bitmap's aspect. For
            // example, 1024×820 gives 820·0.12/1024 ≈ 0.096.
            cardHalfHeight = card.getHeight() * 0.12f / card.getWidth();
            // The quad lies flat in the anchor's x–z plane at y=0, with corners in the same order
            // as uv.
            quad = floats(-0.12f, 0, -cardHalfHeight, -0.12f, 0, cardHalfHeight,
                    0.12f, 0, -cardHalfHeight, 0.12f, 0, cardHalfHeight);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cardTexture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, card, 0);
        }
        // The image is stored only after the payload's content is in place.
        image = selected;
        host.selectionChanged(payload);
        if (centrifugal) notifyAssembly();
    }

    /**
     * Also called from onSurfaceCreated and from the frame loop. It clears the anchor, both
     * policies, the model settings and the cached messages.
     */
    void resetAnchor() {
        canManipulate = false;
        canPin = false; notifiedControls = false; lastTrackingAt = -1L;
        if (anchor != null) { anchor.detach(); anchor = null; }
        image = null; policy.reset(); placement.reset(); modelSettings.reset();
        assembly.reset(); principal = false; centrifugal = false;
        // Clearing lastMessage makes the next report reach the host even when its text repeats.
        lastModelFrameAt = -1L; lastMessage = "";
        // Only in scanning mode is the host told that nothing is selected.
        if (scene.scanning) host.selectionChanged(null);
    }

    /**
     * Always notifies after a reset, because notifiedControls is false then; after that it
     * notifies only when pin, manipulate or pinned change.
     */
    private void publishModelControls(long now) {
        canPin = principal && placement.canPin(now);
        canManipulate = principal && placement.canManipulate(now);
        boolean pinned = placement.isPinned();
        if (!notifiedControls || notifiedPin != canPin || notifiedManipulate != canManipulate
                || notifiedPinned != pinned) {
            notifiedControls = true;
            notifiedPin = canPin;
            notifiedManipulate = canManipulate;
            notifiedPinned = pinned;
            host.modelPlacementChanged(canPin, canManipulate, pinned);
        }
    }

    /**
     * Needs a tracked frame in the last 250 ms. For example, lastTrackingAt 1000 and now 1200
     * allows it, but now 1300 does not. The now >= lastTrackingAt check rejects a stamp taken
     * after now was read.
     */
    boolean canManipulatePrincipal() {
        long now = SystemClock.elapsedRealtime();
        return canManipulate && now < deadline && lastTrackingAt >= 0 && now >= lastTrackingAt
                && (now - lastTrackingAt) <= 250L;
    }

    /**
     * Turns the image-relative anchor into a session anchor at the same pose, so the model stays
     * put without the sheet.
     */
    void pinPrincipal() {
        long now = SystemClock.elapsedRealtime();
        Session current = session;
        if (!principal || current == null || anchor == null || now >= deadline
                || !placement.canPin(now)) return;
        Anchor pinned = null;
        try {
            pinned = current.createAnchor(anchor.getPose());
            // If the placement policy refuses the pin, the new anchor is detached and the old one
            // stays.
            if (!placement.pin(now)) { pinned.detach(); return; }
            Anchor previous = anchor;
            anchor = pinned;
            // Dropping image stops the frame loop from searching for or resetting on sheets while
            // pinned.
            image = null;
            previous.detach();
            // Feeds the placement policy at once, with full image tracking off, so the host sees
            // the pinned state without waiting for a frame.
            placement.observe(true, false,
                    anchor.getTrackingState() == TrackingState.TRACKING, now);
            publishModelControls(now);
        } catch (Exception e) {
            // On any failure the half-made anchor is detached and the earlier anchor is kept.
            if (pinned != null) pinned.detach();
            report("No se pudo fijar el modelo. Mantené la hoja quieta y volvé a intentar.");
        }
    }

    /**
     * Reports the model length in centimetres only when it differs from the last value sent.
     */
    private void sizeChanged() {
        int length = modelSettings.lengthCm();
        if (length != notifiedLength) { notifiedLength = length; host.modelSizeChanged(length); }
    }

    void dragPrincipal(float dx, float dy) {
        if (canManipulatePrincipal()) modelSettings.drag(dx, dy);
    }

    void zoomPrincipal(float factor) {
        if (canManipulatePrincipal()) { modelSettings.zoom(factor); sizeChanged(); }
    }

    void resizePrincipal(int percent) {
        if (canManipulatePrincipal()) { modelSettings.resize(percent); sizeChanged(); }
    }

    void restorePrincipal() {
        // Restores the default pose, size and assembly, then pushes both assembly and size to the
        // host.
        if (canManipulatePrincipal()) { modelSettings.reset(); assembly.reset(); notifyAssembly(); sizeChanged(); }
    }

    private void notifyAssembly() {
        host.assemblyChanged(assembly.opening(), assembly.selected(), assembly.isolated());
    }

    void toggleCentrifugal() {
        if (centrifugal && canManipulatePrincipal()) { assembly.toggle(SystemClock.elapsedRealtime()); notifyAssembly(); }
    }

    void selectCentrifugal(int selection) {
        if (centrifugal && canManipulatePrincipal()) { assembly.select(selection); notifyAssembly(); }
    }

    void isolateCentrifugal() {
        if (centrifugal && canManipulatePrincipal()) { assembly.isolate(); notifyAssembly(); }
    }

    /**
     * Picks only on a centrifugal model drawn within the last 250 ms, so the cached mvp matches
     * what the user sees. A negative pick result means nothing was hit.
     */
    void tapPrincipal(float x, float y) {
        long now = SystemClock.elapsedRealtime();
        if (!centrifugal || !canManipulatePrincipal() || principalMesh == null
                || lastModelFrameAt < 0 || now - lastModelFrameAt > 250L) return;
        int selected = principalMesh.pick(mvp, x, y, width, height);
        if (selected >= 0) { assembly.select(selected); notifyAssembly(); }
    }

    void releaseBitmap() { if (card != null) { card.recycle(); card = null; } }

    /**
     * Drops repeats of the same status text, so the host is not called every frame.
     */
    private void report(String message) {
        if (!message.equals(lastMessage)) {
            lastMessage = message; host.trackingStatus(message);
        }
    }

    private void drawBackground(Frame frame) {
        // Both buffers are rewound, because transformCoordinates2d reads and writes from their
        // current position.
        screen.position(0);
        cameraUv.position(0);
        frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, screen,
                Coordinates2d.TEXTURE_NORMALIZED, cameraUv);
        // The background writes no depth, so the card or model drawn after it is depth-tested only
        // against itself. The depth mask is turned back on at the end.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false); GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(backgroundProgram);
        bindAttribute(backgroundProgram, "position", screen, 2);
        bindAttribute(backgroundProgram, "texcoord", cameraUv, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(backgroundProgram, "image"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        unbindAttributes(backgroundProgram);
        GLES20.glDepthMask(true);
    }

    private void drawCard() {
        // Culling is off so the flat card shows from both sides. The ONE, ONE_MINUS_SRC_ALPHA
        // blend treats the texture colour as premultiplied alpha.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST); GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND); GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(cardProgram);
        bindAttribute(cardProgram, "position", quad, 3);
        bindAttribute(cardProgram, "texcoord", uv, 2);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(cardProgram, "mvp"), 1, false, mvp, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cardTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(cardProgram, "image"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        unbindAttributes(cardProgram);
    }

    /**
     * No mipmaps are built, so the minification filter is LINEAR. Edges clamp so the card border
     * does not wrap.
     */
    private static int texture(int target) {
        int[] values = new int[1]; GLES20.glGenTextures(1, values, 0);
        GLES20.glBindTexture(target, values[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return values[0];
    }
    /**
     * Rewinds the buffer so the attribute reads from the first vertex, whatever its position was.
     */
    private static void bindAttribute(int program, String name, FloatBuffer data, int size) {
        int location = GLES20.glGetAttribLocation(program, name); data.position(0);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, data);
        GLES20.glEnableVertexAttribArray(location);
    }
    private static void unbindAttributes(int program) {
        GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(program, "position"));
        GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(program, "texcoord"));
    }
    /**
     * A compile failure throws, which onSurfaceCreated catches and reports.
     */
    private static int shader(int type, String source) {
        int id = GLES20.glCreateShader(type); GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id); int[] ok = new int[1];
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException("Shader unavailable");
        return id;
    }
    static int program(String vertex, String fragment) {
        int vertexShader = shader(GLES20.GL_VERTEX_SHADER, vertex);
        int fragmentShader = shader(GLES20.GL_FRAGMENT_SHADER, fragment);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader); GLES20.glAttachShader(program, fragmentShader);
        // The shaders are deleted right after linking; the program keeps what it needs.
        GLES20.glLinkProgram(program); GLES20.glDeleteShader(vertexShader); GLES20.glDeleteShader(fragmentShader);
        int[] ok = new int[1]; GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException("GL program unavailable");
        return program;
    }
    /**
     * The card is 1024 px wide. It is 640 px tall, or 820 when demo values exist, and demoBand
     * shifts every row below the demo box down by 180.
     */
    private static Bitmap makeCard(SpatialPayload payload) {
        int demoBand = payload.demoValues == null ? 0 : 180;
        int height = 640 + demoBand;
        Bitmap bitmap = Bitmap.createBitmap(1024, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(0,0,1024,height,18,18,paint);
        paint.setColor(0xFF203F68); canvas.drawRect(0,0,1024,78,paint);
        line(canvas, "NEXO / REALIDAD AUMENTADA / DEMOSTRACIÓN", 36, 49, 26, Color.WHITE, true);
        line(canvas, payload.code, 36, 133, 38, 0xFF203F68, true);
        line(canvas, payload.name, 36, 180, 32, 0xFF142B43, true);
        line(canvas, payload.state, 36, 224, 28, 0xFF203F68, true);
        line(canvas, payload.scope, 36, 259, 22, 0xFF516275, false);
        paint.setColor(0xFFD1DCE8); canvas.drawLine(36,277,988,277,paint);
        // Demo values must hold at least three entries, one per label. The columns start at x=44,
        // 360 and 676.
        if (payload.demoValues != null) {
            paint.setColor(0xFFFFF4DB); canvas.drawRoundRect(24,287,1000,444,12,12,paint);
            line(canvas, "SIMULACIÓN · DATOS FICTICIOS", 44, 319, 23, 0xFF855810, true);
            String[] labels = {"PRESIÓN", "HORAS DE FUNCIONAMIENTO", "TEMPERATURA"};
            for (int index = 0; index < 3; index++) {
                float x = 44f + index * 316f;
                line(canvas, labels[index], x, 354, 18, 0xFF855810, false);
                line(canvas, payload.demoValues[index], x, 391, 31, 0xFF142B43, true);
            }
            line(canvas, "Instantánea al abrir RA. Sin conexión a sensores ni OPC UA / SCADA.",
                    44, 426, 20, 0xFF855810, false);
        }
        // An empty order list gets an explicit note, instead of a blank area that could read as
        // "no work".
        if (payload.orders.length == 0) {
            line(canvas, "No hay órdenes visibles en esta copia.", 36, 325 + demoBand, 27,
                    0xFF142B43, false);
            line(canvas, "Esto no significa que el equipo esté libre de trabajos.", 36, 365 + demoBand,
                    24, 0xFF516275, false);
        }
        for (int index = 0; index < payload.orders.length; index++) {
            // Rows are 72 px apart from y=316+demoBand; for example, the third order without demo
            // values sits at 460.
            wrapped(canvas, payload.orders[index], 36, 316 + demoBand + index * 72, 25, 952);
        }
        if (payload.remaining > 0) line(canvas, "+ " + payload.remaining + " órdenes: consultalas al volver a la ficha.",
                36, 535 + demoBand, 22, 0xFF516275, false);
        // Takes at most the first 16 characters, so a shorter string is used whole, and shows the
        // 'T' separator as a space.
        String stamp = payload.downloaded.substring(0, Math.min(16, payload.downloaded.length()))
                .replace('T', ' ');
        line(canvas, "Copia: " + stamp + " UTC", 36, 581 + demoBand, 21, 0xFF516275, false);
        line(canvas, "Solo consulta. Sin tags en vivo. No certifica seguridad.", 36, 615 + demoBand,
                21, 0xFF516275, false);
        return bitmap;
    }
    private static void line(Canvas canvas, String text, float x, float y, int size, int color, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size); paint.setColor(color); paint.setFakeBoldText(bold);
        // Text is cut with an ellipsis at 952 px, which keeps a line starting at 36 within x=988.
        canvas.drawText(TextUtils.ellipsize(text, paint, 952, TextUtils.TruncateAt.END).toString(), x, y, paint);
    }
    /**
     * Shows at most two lines: the part that fits the width, then the trimmed rest 29 px lower,
     * cut with an ellipsis if it is still too long.
     */
    private static void wrapped(Canvas canvas, String text, float x, float y, int size, int width) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size); paint.setColor(0xFF142B43);
        int count = paint.breakText(text, true, width, null);
        canvas.drawText(text.substring(0, count), x, y, paint);
        if (count < text.length()) canvas.drawText(TextUtils.ellipsize(text.substring(count).trim(), paint, width,
                TextUtils.TruncateAt.END).toString(), x, y + 29, paint);
    }
}
