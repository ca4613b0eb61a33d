/*
 * Uploads a decoded PrincipalGlb into GL buffers and draws its parts with one shader, optionally
 * pushing parts apart along ReviewedAssembly offsets to show an exploded view. The constructor
 * compiles the program and fills one buffer per part. It keeps counts, colours and bounds, plus
 * the CPU vertices for the centrifugal assembly, which pick uses. assembly sets the explode
 * amount, selection and isolation that draw, pick and applyExplodedPose read. applyPose and
 * applyExplodedPose compose placement, rotation, scale and centring onto an anchor matrix, and
 * every GL call needs a current context on the GL thread.
 */
package com.belteto.maintenance.pilot;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

final class PrincipalMeshRenderer {
    private int program;
    private final int[] buffers;
    private final int[] counts;
    private final float[][] colors, mins, maxs;
    private final FloatBuffer[] pickVertices;
    final float longest;
    final float[] center;
    final float[] halfExtents;
    /**
     * Explode fraction, clamped to 0 to 1 by assembly.
     */
    private float amount;
    /**
     * Index of the highlighted part, or -1 for none.
     */
    private int selected = -1;
    private boolean isolated;
    final ReviewedAssembly definition;
    final boolean centrifugal;

    PrincipalMeshRenderer(PrincipalGlb model) {
        this(model, false);
    }

    PrincipalMeshRenderer(PrincipalGlb model, boolean centrifugal) {
        this(model, centrifugal ? ReviewedAssembly.CENTRIFUGAL : null);
    }

    PrincipalMeshRenderer(PrincipalGlb model, ReviewedAssembly assembly) {
        definition = assembly;
        centrifugal = assembly != null;
        buffers = new int[model.parts.size()];
        counts = new int[buffers.length];
        colors = new float[buffers.length][];
        mins = new float[buffers.length][];
        maxs = new float[buffers.length][];
        pickVertices = new FloatBuffer[buffers.length];
        longest = model.longest;
        center = model.center.clone();
        halfExtents = model.halfExtents.clone();
        // Lighting is 0.30 ambient plus 0.70 times the absolute cosine between the view-space
        // normal and a fixed direction, so back faces light the same as front faces; partOffset
        // shifts the whole part before projection.
        String vertex = "attribute vec3 position;attribute vec3 normal;uniform mat4 mvp;"
                + "uniform mat4 mv;uniform vec3 partOffset;varying float light;void main(){"
                + "vec3 n=normalize(mat3(mv)*normal);"
                + "light=.30+.70*abs(dot(n,normalize(vec3(-.4,.8,.6))));"
                + "gl_Position=mvp*vec4(position+partOffset,1.);}";
        // A selected part blends 75% toward a fixed highlight colour, then the lit colour is
        // raised to the power 1/2.2 as a gamma step.
        String fragment = "precision mediump float;uniform vec3 baseColor;uniform float selected;varying float light;"
                + "void main(){vec3 c=mix(baseColor,vec3(.04,.66,.64),selected*.75);"
                + "gl_FragColor=vec4(pow(c*light,vec3(.454545)),1.);}";
        try {
            program = SpatialRenderer.program(vertex, fragment);
            GLES20.glGenBuffers(buffers.length, buffers, 0);
            for (int i = 0; i < buffers.length; i++) {
                PrincipalGlb.Part part = model.parts.get(i);
                counts[i] = part.count;
                colors[i] = part.color;
                mins[i] = part.min;
                maxs[i] = part.max;
                // Only the centrifugal assembly keeps CPU vertices for ray picking; in every case
                // the Part's own reference is dropped after upload.
                if (centrifugal) pickVertices[i] = part.vertices;
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[i]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                        part.vertices.remaining() * Float.BYTES,
                        part.vertices, GLES20.GL_STATIC_DRAW);
                part.vertices = null;
                // A GL error after any upload throws; the catch deletes the program and buffers
                // before rethrowing, and the finally unbinds the array buffer either way.
                if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                    throw new IllegalStateException("GPU upload failed");
                }
            }
        } catch (RuntimeException error) {
            release();
            throw error;
        } finally {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Each part buffer holds 24-byte records, with position at offset 0 and normal at offset 12,
     * matching the six-float records from PrincipalGlb. Culling is left disabled on exit.
     */
    void draw(float[] mvp, float[] modelView) {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int normal = GLES20.glGetAttribLocation(program, "normal");
        // The centrifugal assembly is drawn with both faces visible.
        if (centrifugal) GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "mvp"),
                1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "mv"),
                1, false, modelView, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(normal);
        int offsetUniform = GLES20.glGetUniformLocation(program, "partOffset");
        int selectedUniform = GLES20.glGetUniformLocation(program, "selected");
        for (int i = 0; i < buffers.length; i++) {
            // When isolated, only the selected part is drawn.
            if (isolated && selected != i) continue;
            // Each axis offset is the assembly offset scaled by amount, so 0 draws the assembled
            // model and 1 the full explode; for example, an offset of 0.2 at amount 0.5 moves the
            // part 0.1 units.
            GLES20.glUniform3f(offsetUniform,
                    centrifugal ? definition.offset(i, 0) * amount : 0f,
                    centrifugal ? definition.offset(i, 1) * amount : 0f,
                    centrifugal ? definition.offset(i, 2) * amount : 0f);
            GLES20.glUniform1f(selectedUniform, selected == i ? 1f : 0f);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[i]);
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 24, 0);
            GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 24, 12);
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "baseColor"),
                    1, colors[i], 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, counts[i]);
        }
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(normal);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    void release() {
        GLES20.glDeleteBuffers(buffers.length, buffers, 0);
        // Zeroing program stops a second release from deleting it again.
        if (program != 0) GLES20.glDeleteProgram(program);
        program = 0;
    }

    /**
     * Because each call post-multiplies, a model point is first moved by -center, then scaled,
     * pitched about x, yawed about y and lifted by the support height; centring first makes
     * rotation and scaling act about the bounding-box centre.
     */
    static void applyPose(float[] anchorMatrix, PrincipalModelPolicy settings,
                          float longest, float[] center, float[] halfExtents) {
        float scale = settings.scaleFor(longest);
        Matrix.translateM(anchorMatrix, 0, 0f,
                settings.supportHeight(halfExtents[1], halfExtents[2], scale), 0f);
        Matrix.rotateM(anchorMatrix, 0, settings.yawDegrees(), 0f, 1f, 0f);
        Matrix.rotateM(anchorMatrix, 0, settings.pitchDegrees(), 1f, 0f, 0f);
        Matrix.scaleM(anchorMatrix, 0, scale, scale, scale);
        Matrix.translateM(anchorMatrix, 0, -center[0], -center[1], -center[2]);
    }

    /**
     * Isolation holds only while a part is selected, so a negative selection clears it.
     */
    void assembly(float amount, int selected, boolean isolated) {
        this.amount = Math.max(0f, Math.min(1f, amount));
        this.selected = selected;
        this.isolated = isolated && selected >= 0;
    }

    /**
     * Maps the screen point to NDC with y up, so (540, 1200) on a 1080 by 2400 view gives (0, 0).
     * It unprojects that point at the near (z = -1) and far (z = 1) planes, divides by w and
     * passes the world ray to CentrifugalPicking. Returns -1 for non-centrifugal models, a bad
     * size or coordinate, a singular matrix or a near-zero w.
     */
    int pick(float[] viewProjection, float screenX, float screenY, int width, int height) {
        if (!centrifugal || width <= 0 || height <= 0
                || !Float.isFinite(screenX) || !Float.isFinite(screenY)) return -1;
        float[] inverse = new float[16];
        float[] nearWorld = new float[4];
        float[] farWorld = new float[4];
        if (!Matrix.invertM(inverse, 0, viewProjection, 0)) return -1;
        float[] ndc = {
                2f * screenX / width - 1f,
                1f - 2f * screenY / height,
                -1f,
                1f
        };
        Matrix.multiplyMV(nearWorld, 0, inverse, 0, ndc, 0);
        ndc[2] = 1f;
        Matrix.multiplyMV(farWorld, 0, inverse, 0, ndc, 0);
        if (Math.abs(nearWorld[3]) < 1e-8f || Math.abs(farWorld[3]) < 1e-8f) return -1;

        return CentrifugalPicking.pick(
                new float[] {
                        nearWorld[0] / nearWorld[3],
                        nearWorld[1] / nearWorld[3],
                        nearWorld[2] / nearWorld[3]
                },
                new float[] {
                        farWorld[0] / farWorld[3],
                        farWorld[1] / farWorld[3],
                        farWorld[2] / farWorld[3]
                },
                pickVertices,
                counts,
                amount,
                selected,
                isolated,
                definition);
    }

    /**
     * Needs a non-null definition. Checks the four y/z corners of every exploded part box after
     * pitch, since x does not change height under a pitch about x, then lifts the anchor so that
     * the lowest corner sits 0.008 units above it after scaling. The remaining steps match
     * applyPose.
     */
    void applyExplodedPose(float[] anchorMatrix, PrincipalModelPolicy settings) {
        float scale = settings.scaleFor(longest);
        float pitchCos = (float) Math.cos(Math.toRadians(settings.pitchDegrees()));
        float pitchSin = (float) Math.sin(Math.toRadians(settings.pitchDegrees()));
        float lowest = Float.POSITIVE_INFINITY;
        for (int i = 0; i < buffers.length; i++) {
            for (int yi = 0; yi < 2; yi++) {
                for (int zi = 0; zi < 2; zi++) {
                    float y = (yi == 0 ? mins[i][1] : maxs[i][1])
                            + definition.offset(i, 1) * amount - center[1];
                    float z = (zi == 0 ? mins[i][2] : maxs[i][2])
                            + definition.offset(i, 2) * amount - center[2];
                    lowest = Math.min(lowest, pitchCos * y - pitchSin * z);
                }
            }
        }
        Matrix.translateM(anchorMatrix, 0, 0f, 0.008f - scale * lowest, 0f);
        Matrix.rotateM(anchorMatrix, 0, settings.yawDegrees(), 0f, 1f, 0f);
        Matrix.rotateM(anchorMatrix, 0, settings.pitchDegrees(), 1f, 0f, 0f);
        Matrix.scaleM(anchorMatrix, 0, scale, scale, scale);
        Matrix.translateM(anchorMatrix, 0, -center[0], -center[1], -center[2]);
    }
}
