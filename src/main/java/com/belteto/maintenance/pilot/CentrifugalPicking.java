/*
 * Finds which component of an exploded assembly a pick ray hits. The ray runs from near to far,
 * and each component's triangles are tested at its exploded position. The search keeps the closest
 * hit whose parameter lies on the segment between near and far, and it returns that component
 * index, or -1. When isolated is true, only the selected component takes part.
 */
package com.belteto.maintenance.pilot;

import java.nio.FloatBuffer;

final class CentrifugalPicking {
  static int pick(
      float[] near, float[] far, FloatBuffer[] vertices, int[] counts, float amount,
      int selected, boolean isolated
  ) {
    // This overload picks against the centrifugal assembly definition.
    return pick(near, far, vertices, counts, amount, selected, isolated, ReviewedAssembly.CENTRIFUGAL);
  }

  static int pick(
      float[] near, float[] far, FloatBuffer[] vertices, int[] counts, float amount,
      int selected, boolean isolated, ReviewedAssembly assembly
  ) {
    if (near == null || far == null || near.length != 3 || far.length != 3 || !Float.isFinite(amount)) {
      return -1;
    }
    for (int axis = 0; axis < 3; axis++) {
      if (!Float.isFinite(near[axis]) || !Float.isFinite(far[axis])) return -1;
    }
    // The direction is left unnormalized, so a hit parameter of 0 is at near and 1 is at far.
    float dirX = far[0] - near[0];
    float dirY = far[1] - near[1];
    float dirZ = far[2] - near[2];
    float best = Float.POSITIVE_INFINITY;
    int result = -1;
    for (int piece = 0; piece < vertices.length; piece++) {
      if (isolated && selected != piece) continue;
      FloatBuffer values = vertices[piece];
      if (values == null) continue;
      // Moving the ray origin back by offset × amount is the same as moving the piece forward by
      // that amount. Hits therefore follow the animated exploded geometry without copying any
      // vertices.
      float originX = near[0] - assembly.offset(piece, 0) * amount;
      float originY = near[1] - assembly.offset(piece, 1) * amount;
      float originZ = near[2] - assembly.offset(piece, 2) * amount;
      // counts[piece] is a vertex count, and every three consecutive vertices form one triangle.
      for (int vertex = 0; vertex < counts[piece]; vertex += 3) {
        // Each vertex takes six floats with the position first, so triangle vertex v starts at
        // float v × 6.
        float hit = triangle(values, vertex * 6, originX, originY, originZ, dirX, dirY, dirZ);
        // Hits behind near (below 0) or beyond far (above 1) are ignored. Among the remaining
        // hits, the nearest one wins across all pieces.
        if (hit >= 0 && hit <= 1 && hit < best) {
          best = hit;
          result = piece;
        }
      }
    }
    return result;
  }

  /**
   * Möller–Trumbore ray–triangle test that returns the ray parameter of the hit, or -1. The second
   * and third vertices are read 6 and 12 floats after offset.
   */
  static float triangle(
      FloatBuffer values, int offset, float originX, float originY, float originZ,
      float dirX, float dirY, float dirZ
  ) {
    float x0 = values.get(offset), y0 = values.get(offset + 1), z0 = values.get(offset + 2);
    float edge1X = values.get(offset + 6) - x0;
    float edge1Y = values.get(offset + 7) - y0;
    float edge1Z = values.get(offset + 8) - z0;
    float edge2X = values.get(offset + 12) - x0;
    float edge2Y = values.get(offset + 13) - y0;
    float edge2Z = values.get(offset + 14) - z0;
    float pX = dirY * edge2Z - dirZ * edge2Y;
    float pY = dirZ * edge2X - dirX * edge2Z;
    float pZ = dirX * edge2Y - dirY * edge2X;
    float det = edge1X * pX + edge1Y * pY + edge1Z * pZ;
    // A near-zero determinant means the ray runs parallel to the triangle's plane.
    if (Math.abs(det) < 1e-10f) return -1;
    float invDet = 1 / det;
    float tX = originX - x0;
    float tY = originY - y0;
    float tZ = originZ - z0;
    float u = (tX * pX + tY * pY + tZ * pZ) * invDet;
    if (u < 0 || u > 1) return -1;
    float qX = tY * edge1Z - tZ * edge1Y;
    float qY = tZ * edge1X - tX * edge1Z;
    float qZ = tX * edge1Y - tY * edge1X;
    float v = (dirX * qX + dirY * qY + dirZ * qZ) * invDet;
    // The barycentric coordinates u and v must satisfy u ≥ 0, v ≥ 0 and u + v ≤ 1 for the hit to
    // lie inside the triangle.
    if (v < 0 || u + v > 1) return -1;
    float distance = (edge2X * qX + edge2Y * qY + edge2Z * qZ) * invDet;
    return Float.isFinite(distance) ? distance : -1;
  }
}
