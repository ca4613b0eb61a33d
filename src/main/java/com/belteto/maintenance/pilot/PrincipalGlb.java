/*
 * Loads one bundled binary glTF model from the app assets and turns it into per-part, non-indexed
 * vertex data ready for GPU upload. fromAssets finds the single matching asset, reads it under a
 * byte cap and hands the bytes to decode. The boolean and no-argument overloads map to
 * ReviewedAssembly.CENTRIFUGAL or null. decode accepts only one exact file: its size and SHA-256
 * must match, and its container, JSON, part count, triangle total and overall extent must fit
 * either the given assembly or the fixed pump values. Each mesh becomes a Part with interleaved
 * positions and normals, a base colour and its own bounds, and the combined bounds give the
 * centre, half extents and longest side.
 */
package com.belteto.maintenance.pilot;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrincipalGlb {
    /**
     * One mesh as drawable data: vertices holds count records of six floats (x, y, z, nx, ny, nz),
     * one record per index, so triangles need no index buffer. min and max bound this mesh's
     * positions only. vertices is non-final because PrincipalMeshRenderer nulls it after upload.
     */
    static final class Part {
        FloatBuffer vertices;
        final int count;
        final float[] color;
        final float[] min, max;
        Part(FloatBuffer vertices, int count, float[] color, float[] min, float[] max) {
            this.vertices = vertices;
            this.count = count;
            this.color = color;
            this.min = min;
            this.max = max;
        }
    }
    final List<Part> parts;
    /**
     * Largest of the three axis spans across all parts' positions.
     */
    final float longest;
    final float[] center, halfExtents;
    /**
     * Center is the per-axis midpoint of min and max, and halfExtents is half the span; for
     * example, y from 0 to 1.2 gives center 0.6 and half extent 0.6.
     */
    private PrincipalGlb(List<Part> parts, float longest, float[] min, float[] max) {
        this.parts = parts;
        this.longest = longest;
        center = new float[3];
        halfExtents = new float[3];
        for (int i = 0; i < 3; i++) {
            center[i] = (min[i] + max[i]) * 0.5f;
            halfExtents[i] = (max[i] - min[i]) * 0.5f;
        }
    }
    static PrincipalGlb fromAssets(AssetManager assets) throws Exception {
        return fromAssets(assets, false);
    }

    static PrincipalGlb fromAssets(AssetManager assets, boolean centrifugal) throws Exception {
        return fromAssets(assets, centrifugal ? ReviewedAssembly.CENTRIFUGAL : null);
    }

    /**
     * Exactly one asset in public/assets may match the prefix followed by an 8 to 32 character tag
     * and .glb; finding none or finding two both throw, so the file loaded is never ambiguous.
     */
    static PrincipalGlb fromAssets(AssetManager assets, ReviewedAssembly assembly) throws Exception {
        int maxBytes = assembly != null ? assembly.bytes : PrincipalModelPolicy.BYTES;
        String name = null;
        String[] assetNames = assets.list("public/assets");
        if (assetNames == null) throw new IllegalArgumentException();
        for (String asset : assetNames) {
            if (asset.matches((assembly != null ? assembly.file + "-" : "principal-pump-")
                    + "[A-Za-z0-9_-]{8,32}\\.glb")) {
                if (name != null) throw new IllegalArgumentException();
                name = asset;
            }
        }
        if (name == null) throw new IllegalArgumentException("Bundled model missing");

        // Reading throws as soon as the running total would pass maxBytes. The output is presized
        // to that cap, and decode later requires the length to equal it exactly.
        try (InputStream input = assets.open("public/assets/" + name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(maxBytes);
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maxBytes) throw new IllegalArgumentException();
                output.write(buffer, 0, read);
            }
            return decode(output.toByteArray(), assembly);
        }
    }

    static PrincipalGlb decode(byte[] bytes) throws Exception {
        return decode(bytes, false);
    }

    static PrincipalGlb decode(byte[] bytes, boolean centrifugal) throws Exception {
        return decode(bytes, centrifugal ? ReviewedAssembly.CENTRIFUGAL : null);
    }

    /**
     * A null assembly selects the pump limits in PrincipalModelPolicy; a non-null one supplies its
     * own size, component count, triangle total, digest and source length.
     */
    static PrincipalGlb decode(byte[] bytes, ReviewedAssembly assembly) throws Exception {
        boolean centrifugal = assembly != null;
        int maxBytes = centrifugal ? assembly.bytes : PrincipalModelPolicy.BYTES;
        int expectedMeshes = centrifugal ? assembly.components : PrincipalModelPolicy.COMPONENTS;
        int maxTriangles = centrifugal ? assembly.triangles : PrincipalModelPolicy.TRIANGLES;
        String expectedSha = centrifugal ? assembly.sha256 : PrincipalModelPolicy.SHA256;
        // Size and digest are checked before any parsing, so every later offset read runs on a
        // file whose exact bytes are known.
        if (bytes.length != maxBytes) {
            throw new IllegalArgumentException("Model size");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder sha = new StringBuilder(64);
        // Each byte is masked to 0 to 255 and printed as two lowercase hex digits, giving the
        // 64-character string compared below.
        for (byte value : digest) {
            sha.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!expectedSha.equals(sha.toString())) {
            throw new IllegalArgumentException("Model revision");
        }
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Binary glTF header, read little-endian: magic, container version 2, a total length equal
        // to the array length, and a first chunk of type JSON.
        if (data.getInt(0) != 0x46546c67 || data.getInt(4) != 2
                || data.getInt(8) != bytes.length || data.getInt(16) != 0x4e4f534a) {
            throw new IllegalArgumentException("GLB header");
        }
        // The JSON chunk must be 4-byte aligned and leave room for 28 bytes of fixed headers (12
        // file, 8 JSON chunk, 8 BIN chunk); for example, jsonLength 1000 puts the BIN header at
        // 1020 and BIN data at 1028.
        int jsonLength = data.getInt(12);
        if (jsonLength < 2 || jsonLength > 65_536 || jsonLength % 4 != 0
                || jsonLength + 28L > bytes.length) {
            throw new IllegalArgumentException("JSON chunk");
        }
        int binHeader = 20 + jsonLength;
        int binOffset = binHeader + 8;
        int binLength = data.getInt(binHeader);
        // The BIN chunk must run from binOffset exactly to the end of the file, so no trailing
        // chunk is accepted.
        if (data.getInt(binHeader + 4) != 0x004e4942 || binLength < 1
                || (long) binOffset + binLength != bytes.length) {
            throw new IllegalArgumentException("BIN chunk");
        }
        JSONObject root = new JSONObject(new String(bytes, 20, jsonLength, StandardCharsets.UTF_8));
        // Only self-contained glTF 2.0 is accepted: one embedded buffer with no uri, no required
        // extensions and no textures.
        if (!"2.0".equals(root.getJSONObject("asset").getString("version"))
                || root.has("extensionsRequired") || root.has("textures")
                || root.getJSONArray("buffers").length() != 1
                || root.getJSONArray("buffers").getJSONObject(0).has("uri")) {
            throw new IllegalArgumentException("Core model only");
        }
        int declaredBin = root.getJSONArray("buffers").getJSONObject(0).getInt("byteLength");
        // Accessors are later bounded by this declared length, which may be shorter than the
        // padded BIN chunk but never longer.
        if (declaredBin < 1 || declaredBin > binLength) throw new IllegalArgumentException();

        JSONArray meshes = root.getJSONArray("meshes");
        JSONArray nodes = root.getJSONArray("nodes");
        JSONArray materials = root.getJSONArray("materials");
        // The pump model has one node more than it has meshes; the centrifugal assembly has
        // exactly one node per mesh.
        if (meshes.length() != expectedMeshes
                || nodes.length() != expectedMeshes + (centrifugal ? 0 : 1)) {
            throw new IllegalArgumentException("Components");
        }
        List<Part> parts = new ArrayList<>();
        int triangles = 0;
        float[] globalMin = {
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] globalMax = {
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (int meshIndex = 0; meshIndex < meshes.length(); meshIndex++) {
            // Node i must reference mesh i and carry no transform, so positions are read as final
            // model coordinates.
            JSONObject node = nodes.getJSONObject(meshIndex);
            if (node.getInt("mesh") != meshIndex
                    || node.has("matrix") || node.has("translation")
                    || node.has("rotation") || node.has("scale")) {
                throw new IllegalArgumentException("Unbaked transform");
            }
            // For the centrifugal assembly the node name must equal the assembly code for that
            // index, tying part order to the assembly's offsets.
            if (centrifugal
                    && !assembly.code(meshIndex).equals(node.getString("name"))) {
                throw new IllegalArgumentException("Part identity");
            }
            JSONArray primitives = meshes.getJSONObject(meshIndex).getJSONArray("primitives");
            if (primitives.length() != 1) throw new IllegalArgumentException();
            JSONObject primitive = primitives.getJSONObject(0);
            // A missing mode defaults to 4, the glTF triangle list.
            if (primitive.optInt("mode", 4) != 4) throw new IllegalArgumentException("Triangles only");
            JSONObject attributes = primitive.getJSONObject("attributes");
            Accessor position = new Accessor(root, attributes.getInt("POSITION"), 3, declaredBin);
            Accessor normal = new Accessor(root, attributes.getInt("NORMAL"), 3, declaredBin);
            Accessor index = new Accessor(root, primitive.getInt("indices"), 1, declaredBin);
            // Positions and normals must be 32-bit floats with equal counts, and indices must be
            // unsigned 16- or 32-bit and form whole triangles.
            if (position.type != 5126 || normal.type != 5126
                    || position.count != normal.count || index.count % 3 != 0
                    || (index.type != 5123 && index.type != 5125)) {
                throw new IllegalArgumentException("Accessor format");
            }
            triangles += index.count / 3;
            // The running total is checked after each mesh, so an oversize model fails before its
            // vertex buffer is allocated; the total must also equal the budget exactly at the end.
            if (triangles > maxTriangles) throw new IllegalArgumentException("Triangle budget");
            // Indices are expanded into six floats each; for example, 300 indices give 1,800
            // floats, or 7,200 bytes of native-order direct memory.
            FloatBuffer vertices = ByteBuffer
                    .allocateDirect(index.count * 6 * Float.BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            float[] partMin = {
                    Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
            float[] partMax = {
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            for (int i = 0; i < index.count; i++) {
                long vertexValue;
                int indexOffset = binOffset + index.offset + i * index.stride;
                if (index.type == 5123) {
                    // Masking makes the index unsigned before the range check, so a 16-bit 0xFFFF
                    // reads as 65535 and not -1.
                    vertexValue = data.getShort(indexOffset) & 0xffff;
                } else {
                    vertexValue = data.getInt(indexOffset) & 0xffff_ffffL;
                }
                // An index at or past the position count is refused, which keeps every vertex read
                // inside the range Accessor validated.
                if (vertexValue >= position.count) throw new IllegalArgumentException("Index range");
                int vertex = (int) vertexValue;
                for (int component = 0; component < 3; component++) {
                    float coordinate = data.getFloat(binOffset + position.offset
                            + vertex * position.stride + component * Float.BYTES);
                    // A position that is not finite or lies beyond ±3 units is refused; each
                    // accepted coordinate widens both the part bounds and the global bounds.
                    if (!Float.isFinite(coordinate) || Math.abs(coordinate) > 3f) {
                        throw new IllegalArgumentException("Position");
                    }
                    vertices.put(coordinate);
                    globalMin[component] = Math.min(globalMin[component], coordinate);
                    globalMax[component] = Math.max(globalMax[component], coordinate);
                    partMin[component] = Math.min(partMin[component], coordinate);
                    partMax[component] = Math.max(partMax[component], coordinate);
                }
                for (int component = 0; component < 3; component++) {
                    float coordinate = data.getFloat(binOffset + normal.offset
                            + vertex * normal.stride + component * Float.BYTES);
                    // A normal component may exceed unit length slightly, up to 1.01, but no
                    // further.
                    if (!Float.isFinite(coordinate) || Math.abs(coordinate) > 1.01f) {
                        throw new IllegalArgumentException("Normal");
                    }
                    vertices.put(coordinate);
                }
            }
            ((Buffer) vertices).position(0);
            // Only the first three baseColorFactor channels are used, so alpha is ignored, and
            // each channel must lie within 0 to 1.
            JSONArray base = materials.getJSONObject(primitive.getInt("material"))
                    .getJSONObject("pbrMetallicRoughness")
                    .getJSONArray("baseColorFactor");
            float[] color = new float[3];
            for (int component = 0; component < 3; component++) {
                color[component] = (float) base.getDouble(component);
                if (!Float.isFinite(color[component])
                        || color[component] < 0f || color[component] > 1f) {
                    throw new IllegalArgumentException("Color");
                }
            }
            parts.add(new Part(vertices, index.count, color, partMin, partMax));
        }
        // The triangle total must hit the budget exactly, and no position may fall below y = 0 by
        // more than a small tolerance, so the model rests on or above its base plane.
        if (triangles != maxTriangles || globalMin[1] < -1e-5f) {
            throw new IllegalArgumentException("Model bounds");
        }
        // The pump must measure between 2 and 3 units along its longest axis, and the centrifugal
        // assembly must be within 0.002 of its source length.
        float longest = Math.max(globalMax[0] - globalMin[0],
                Math.max(globalMax[1] - globalMin[1], globalMax[2] - globalMin[2]));
        if (centrifugal ? Math.abs(longest - assembly.sourceLength) > 0.002f
                : longest < 2f || longest > 3f) {
            throw new IllegalArgumentException("Source scale");
        }
        return new PrincipalGlb(parts, longest, globalMin, globalMax);
    }

    /**
     * Resolves one accessor to its component type, element count, byte offset within the BIN data
     * and stride, checking that every element lies inside its buffer view and that the view lies
     * inside the declared buffer.
     */
    private static final class Accessor {
        final int type, count, offset, stride;
        Accessor(JSONObject root, int index, int componentCount, int binLength) throws Exception {
            JSONObject accessor = root.getJSONArray("accessors").getJSONObject(index);
            type = accessor.getInt("componentType");
            count = accessor.getInt("count");
            if (count < 1 || count > 519_459 || accessor.has("sparse")
                    || accessor.optBoolean("normalized", false)
                    || !accessor.getString("type").equals(componentCount == 3 ? "VEC3" : "SCALAR")) {
                throw new IllegalArgumentException();
            }
            // 5123 is a 2-byte unsigned short, and 5125 and 5126 are 4-byte types; any other type
            // is refused.
            int typeSize;
            if (type == 5123) typeSize = 2;
            else if (type == 5125 || type == 5126) typeSize = 4;
            else typeSize = 0;
            if (typeSize == 0) throw new IllegalArgumentException();
            JSONObject view = root.getJSONArray("bufferViews").getJSONObject(accessor.getInt("bufferView"));
            if (view.getInt("buffer") != 0) throw new IllegalArgumentException();
            int viewOffset = view.optInt("byteOffset", 0);
            int viewLength = view.getInt("byteLength");
            int accessorOffset = accessor.optInt("byteOffset", 0);
            // Without byteStride the elements are tightly packed, so a float VEC3 uses 12 bytes.
            stride = view.optInt("byteStride", componentCount * typeSize);
            // End of the last element relative to the view, computed as a long; for example,
            // offset 0, count 100, stride 12 and a float VEC3 give 0 + 99*12 + 12 = 1,200 bytes,
            // which must not exceed byteLength.
            long lastValueEnd = (long) accessorOffset + (long) (count - 1) * stride
                    + (long) componentCount * typeSize;
            if (viewOffset < 0 || accessorOffset < 0 || viewLength < 1 || stride < componentCount * typeSize
                    || stride > 252 || stride % typeSize != 0 || viewOffset % typeSize != 0
                    || accessorOffset % typeSize != 0 || lastValueEnd > viewLength
                    || (long) viewOffset + viewLength > binLength) {
                throw new IllegalArgumentException("Accessor bounds");
            }
            // View offset plus accessor offset, relative to the BIN data; callers add binOffset.
            offset = viewOffset + accessorOffset;
        }
    }
}
