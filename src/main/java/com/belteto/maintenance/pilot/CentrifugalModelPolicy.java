/*
 * Holds the fixed identity and per-component data of one exploded pump model. NAMES, GROUPS and
 * OFFSETS are parallel tables indexed by component number. The accessors bound-check the index
 * against COMPONENTS and return a neutral value instead of throwing. validate accepts a launch
 * only for this model and marker, with an expiry strictly after now and no more than ten minutes
 * ahead.
 */
package com.belteto.maintenance.pilot;

import java.util.Locale;

final class CentrifugalModelPolicy {
  /**
   * validate compares the incoming model and marker against these two identifiers exactly, with
   * case and punctuation included.
   */
  static final String MODEL_ID = "TUIN-CENTRIFUGAL-3D-V1";
  static final String MARKER_ID = "TUIN-RA-DESPIECE";
  /**
   * Every accessor treats 0 to COMPONENTS − 1 as the valid index range, so this value and the
   * lengths of NAMES and GROUPS (98 entries each) must stay in step.
   */
  static final int COMPONENTS = 98;
  /**
   * Fixed figures for the model asset: its triangle count, its size in bytes and a SHA-256 hex
   * digest. Nothing in this class reads them.
   */
  static final int TRIANGLES = 32_887;
  static final int BYTES = 2_630_516;
  static final String SHA256 = "98e87bbc22e12f69db89b338742ec241900af7d4c1ca67b46ba34391e09e9b5b";

  /**
   * Display names in Spanish. An entry's position is its component index, which also sets its CP
   * code and its row in GROUPS and OFFSETS.
   */
  private static final String[] NAMES = {
      "Bancada",
      "Apoyo antivibratorio 1",
      "Fijación de bancada 1",
      "Apoyo antivibratorio 2",
      "Fijación de bancada 2",
      "Apoyo antivibratorio 3",
      "Fijación de bancada 3",
      "Apoyo antivibratorio 4",
      "Fijación de bancada 4",
      "Carcasa de la bomba",
      "Tapa de aspiración",
      "Cuello de aspiración",
      "Brida de aspiración",
      "Brida de descarga",
      "Tornillo de la tapa de aspiración 1",
      "Tornillo de la tapa de aspiración 2",
      "Tornillo de la tapa de aspiración 3",
      "Tornillo de la tapa de aspiración 4",
      "Tornillo de la tapa de aspiración 5",
      "Tornillo de la tapa de aspiración 6",
      "Apoyo izquierdo de la bomba",
      "Fijación de apoyo de bomba 1",
      "Fijación de apoyo de bomba 2",
      "Apoyo derecho de la bomba",
      "Fijación de apoyo de bomba 3",
      "Fijación de apoyo de bomba 4",
      "Tapa posterior y placa de cierre",
      "Alojamiento de rodamientos",
      "Pedestal de rodamientos",
      "Pie del pedestal",
      "Fijación del pedestal 1",
      "Fijación del pedestal 2",
      "Fijación del pedestal 3",
      "Fijación del pedestal 4",
      "Rodamiento delantero de la bomba",
      "Rodamiento posterior de la bomba",
      "Eje de la bomba",
      "Impulsor de seis álabes",
      "Cubo del acoplamiento · bomba",
      "Elemento flexible del acoplamiento",
      "Cubo del acoplamiento · motor",
      "Eje del motor",
      "Protección del acoplamiento",
      "Tornillo de la protección 1",
      "Tornillo de la protección 2",
      "Tornillo de la protección 3",
      "Tornillo de la protección 4",
      "Carcasa del motor",
      "Tapa delantera del motor",
      "Soporte del eje del motor",
      "Rodamiento delantero del motor",
      "Aleta de refrigeración del motor 1",
      "Aleta de refrigeración del motor 2",
      "Aleta de refrigeración del motor 3",
      "Aleta de refrigeración del motor 4",
      "Aleta de refrigeración del motor 5",
      "Aleta de refrigeración del motor 6",
      "Aleta de refrigeración del motor 7",
      "Aleta de refrigeración del motor 8",
      "Aleta de refrigeración del motor 9",
      "Aleta de refrigeración del motor 10",
      "Aleta de refrigeración del motor 11",
      "Aleta de refrigeración del motor 12",
      "Aleta de refrigeración del motor 13",
      "Aleta de refrigeración del motor 14",
      "Aleta de refrigeración del motor 15",
      "Aleta de refrigeración del motor 16",
      "Aleta de refrigeración del motor 17",
      "Aleta de refrigeración del motor 18",
      "Aleta de refrigeración del motor 19",
      "Aleta de refrigeración del motor 20",
      "Tapa posterior del motor",
      "Cubierta del ventilador",
      "Ventilador del motor",
      "Eje del ventilador",
      "Carril izquierdo del motor",
      "Pie del motor 1",
      "Fijación del motor 1",
      "Pie del motor 2",
      "Fijación del motor 2",
      "Carril derecho del motor",
      "Pie del motor 3",
      "Fijación del motor 3",
      "Pie del motor 4",
      "Fijación del motor 4",
      "Caja de bornes",
      "Junta de la caja de bornes",
      "Tapa de la caja de bornes",
      "Tornillo de la caja de bornes 1",
      "Tornillo de la caja de bornes 2",
      "Tornillo de la caja de bornes 3",
      "Tornillo de la caja de bornes 4",
      "Prensaestopa del motor",
      "Tapón de la caja de bornes",
      "Alojamiento del drenaje",
      "Tapón de drenaje",
      "Boca de llenado de aceite",
      "Tapón de llenado de aceite",
  };

  /**
   * The category of each component, matched by position to NAMES. For example, index 37 (the
   * impeller) is "Bomba" and index 41 (the motor shaft) is "Motor".
   */
  private static final String[] GROUPS = {
      "Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos",
      "Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos",
      "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba",
      "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba",
      "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje",
      "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje",
      "Rodamientos y eje", "Rodamientos y eje", "Bomba", "Acoplamiento",
      "Acoplamiento", "Acoplamiento", "Motor", "Acoplamiento", "Acoplamiento",
      "Acoplamiento", "Acoplamiento", "Acoplamiento",
      "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor",
      "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor",
      "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor",
      "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor",
      "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Bomba", "Bomba",
      "Rodamientos y eje", "Rodamientos y eje",
  };

  /**
   * The x, y and z displacement that each component takes in the exploded view. Picking scales it
   * by the animation amount, so a row of zeros keeps the part in place.
   */
  private static final float[][] OFFSETS = {
      {0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f},
      {-0.18f, 0.02f, 0.12f}, {0f, 0f, 0.4f}, {0f, 0f, 0.4f}, {0f, 0f, 0.4f}, {-0.18f, 0.02f, 0.12f}, {0f, 0f, 0.4f},
      {0f, 0f, 0.4f}, {0f, 0f, 0.4f}, {0f, 0f, 0.4f}, {0f, 0f, 0.4f}, {0f, 0f, 0.4f}, {-0.18f, 0.02f, 0.12f},
      {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f},
      {0.19f, 0.06f, 0.04f}, {0.22f, 0f, -0.05f}, {0.22f, 0f, -0.05f}, {0.22f, 0f, -0.05f}, {0.22f, 0f, -0.05f}, {0.22f, 0f, -0.05f},
      {0.22f, 0f, -0.05f}, {0.22f, 0f, -0.05f}, {0f, 0.08f, 0.16f}, {0f, 0.08f, -0.06f}, {0.12f, 0.2f, 0f}, {0f, 0.06f, 0.23f},
      {0f, 0.03f, -0.14f}, {0f, 0.03f, -0.2f}, {0f, 0.03f, -0.26f}, {0.08f, 0.16f, -0.34f}, {0f, 0.3f, -0.1f}, {0f, 0.3f, -0.1f},
      {0f, 0.3f, -0.1f}, {0f, 0.3f, -0.1f}, {0f, 0.3f, -0.1f}, {0f, 0f, -0.42f}, {0f, 0f, -0.28f}, {0f, 0f, -0.42f},
      {0f, 0.06f, -0.28f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f},
      {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f},
      {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f},
      {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f},
      {0f, 0f, -0.53f}, {0f, 0f, -0.78f}, {0f, 0f, -0.64f}, {0f, 0f, -0.64f},
      {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f},
      {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f}, {0f, 0f, -0.42f},
      {0.22f, 0.13f, -0.42f}, {0.22f, 0.18f, -0.42f}, {0.22f, 0.23f, -0.42f}, {0.22f, 0.23f, -0.42f},
      {0.22f, 0.23f, -0.42f}, {0.22f, 0.23f, -0.42f}, {0.22f, 0.23f, -0.42f}, {0.22f, 0.13f, -0.42f},
      {0.22f, 0.13f, -0.42f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f},
      {0.22f, 0f, -0.05f}, {0.22f, 0f, -0.05f},
  };

  /**
   * An index outside the range gives an empty string instead of an exception, so the unselected
   * value -1 can be passed directly.
   */
  static String name(int index) {
    return index >= 0 && index < COMPONENTS ? NAMES[index] : "";
  }

  static String group(int index) {
    return index >= 0 && index < COMPONENTS ? GROUPS[index] : "";
  }

  /**
   * The code is one-based and zero-padded to three digits, so index 0 gives "CP-001" and index 97
   * gives "CP-098". Locale.ROOT keeps the digits ASCII whatever the device locale is.
   */
  static String code(int index) {
    return index >= 0 && index < COMPONENTS ? String.format(Locale.ROOT, "CP-%03d", index + 1) : "";
  }

  /**
   * axis 0, 1 and 2 are x, y and z. Out-of-range input gives 0, meaning no movement. For example,
   * offset(9, 0) is -0.18f and offset(9, 3) is 0.
   */
  static float offset(int index, int axis) {
    return index >= 0 && index < COMPONENTS && axis >= 0 && axis < 3
        ? OFFSETS[index][axis] : 0;
  }

  /**
   * expires is checked for null before any arithmetic, and the || short-circuits, so unboxing
   * never happens on null. The window is 10 × 60 × 1000 = 600,000. With now = 1,000,000, an
   * expires of 1,600,000 passes and 1,600,001 throws, as does any expires of 1,000,000 or less.
   */
  static long validate(String model, String marker, Long expires, long now) {
    if (
        !MODEL_ID.equals(model) || !MARKER_ID.equals(marker) || expires == null ||
            now <= 0 || expires <= now || expires - now > 10 * 60 * 1000L
    ) throw new IllegalArgumentException("Invalid exploded pump launch");
    // Returns the validated expiry so the caller can schedule on the same value it passed.
    return expires;
  }
}
