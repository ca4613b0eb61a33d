/*
 * Holds a fixed catalogue of four assemblies, each with identifying strings, numeric properties
 * and per-component data kept in parallel arrays. Callers obtain an entry with find, or with
 * validate, which also checks a launch marker and an expiry window against a clock value the
 * caller passes in. Component data is read only through index-checked accessors, so iterating from
 * 0 to components minus one is always in range, and stray indexes yield empty strings or zero
 * instead of exceptions. The table is built once during class initialization and shared by every
 * caller, and no method here changes it afterwards.
 */
package com.belteto.maintenance.pilot;

final class ReviewedAssembly {
    /**
     * Each entry lines up its code, name, group and offset arrays by index, so position i in all
     * four describes the same component. For example, in the check-valve entry index 2 holds code
     * "CV-003", name "Tapa", group "Tapa y estanqueidad" and offset row {0, 0.18, 0}. Adding or
     * removing a component means editing all four arrays at the same position, or later entries
     * will pair a code with the wrong name, group or offset.
     */
    private static final ReviewedAssembly[] ALL = new ReviewedAssembly[] {
            new ReviewedAssembly(
                    "TUIN-CENTRIFUGAL-3D-V1",
                    "Bomba centrífuga",
                    "centrifugal-pump",
                    "98e87bbc22e12f69db89b338742ec241900af7d4c1ca67b46ba34391e09e9b5b",
                    2630516,
                    32887,
                    0.74f,
                    new String[] {"CP-001", "CP-002", "CP-003", "CP-004", "CP-005", "CP-006", "CP-007", "CP-008", "CP-009", "CP-010", "CP-011", "CP-012", "CP-013", "CP-014", "CP-015", "CP-016", "CP-017", "CP-018", "CP-019", "CP-020", "CP-021", "CP-022", "CP-023", "CP-024", "CP-025", "CP-026", "CP-027", "CP-028", "CP-029", "CP-030", "CP-031", "CP-032", "CP-033", "CP-034", "CP-035", "CP-036", "CP-037", "CP-038", "CP-039", "CP-040", "CP-041", "CP-042", "CP-043", "CP-044", "CP-045", "CP-046", "CP-047", "CP-048", "CP-049", "CP-050", "CP-051", "CP-052", "CP-053", "CP-054", "CP-055", "CP-056", "CP-057", "CP-058", "CP-059", "CP-060", "CP-061", "CP-062", "CP-063", "CP-064", "CP-065", "CP-066", "CP-067", "CP-068", "CP-069", "CP-070", "CP-071", "CP-072", "CP-073", "CP-074", "CP-075", "CP-076", "CP-077", "CP-078", "CP-079", "CP-080", "CP-081", "CP-082", "CP-083", "CP-084", "CP-085", "CP-086", "CP-087", "CP-088", "CP-089", "CP-090", "CP-091", "CP-092", "CP-093", "CP-094", "CP-095", "CP-096", "CP-097", "CP-098"},
                    new String[] {"Bancada", "Apoyo antivibratorio 1", "Fijación de bancada 1", "Apoyo antivibratorio 2", "Fijación de bancada 2", "Apoyo antivibratorio 3", "Fijación de bancada 3", "Apoyo antivibratorio 4", "Fijación de bancada 4", "Carcasa de la bomba", "Tapa de aspiración", "Cuello de aspiración", "Brida de aspiración", "Brida de descarga", "Tornillo de la tapa de aspiración 1", "Tornillo de la tapa de aspiración 2", "Tornillo de la tapa de aspiración 3", "Tornillo de la tapa de aspiración 4", "Tornillo de la tapa de aspiración 5", "Tornillo de la tapa de aspiración 6", "Apoyo izquierdo de la bomba", "Fijación de apoyo de bomba 1", "Fijación de apoyo de bomba 2", "Apoyo derecho de la bomba", "Fijación de apoyo de bomba 3", "Fijación de apoyo de bomba 4", "Tapa posterior y placa de cierre", "Alojamiento de rodamientos", "Pedestal de rodamientos", "Pie del pedestal", "Fijación del pedestal 1", "Fijación del pedestal 2", "Fijación del pedestal 3", "Fijación del pedestal 4", "Rodamiento delantero de la bomba", "Rodamiento posterior de la bomba", "Eje de la bomba", "Impulsor de seis álabes", "Cubo del acoplamiento · bomba", "Elemento flexible del acoplamiento", "Cubo del acoplamiento · motor", "Eje del motor", "Protección del acoplamiento", "Tornillo de la protección 1", "Tornillo de la protección 2", "Tornillo de la protección 3", "Tornillo de la protección 4", "Carcasa del motor", "Tapa delantera del motor", "Soporte del eje del motor", "Rodamiento delantero del motor", "Aleta de refrigeración del motor 1", "Aleta de refrigeración del motor 2", "Aleta de refrigeración del motor 3", "Aleta de refrigeración del motor 4", "Aleta de refrigeración del motor 5", "Aleta de refrigeración del motor 6", "Aleta de refrigeración del motor 7", "Aleta de refrigeración del motor 8", "Aleta de refrigeración del motor 9", "Aleta de refrigeración del motor 10", "Aleta de refrigeración del motor 11", "Aleta de refrigeración del motor 12", "Aleta de refrigeración del motor 13", "Aleta de refrigeración del motor 14", "Aleta de refrigeración del motor 15", "Aleta de refrigeración del motor 16", "Aleta de refrigeración del motor 17", "Aleta de refrigeración del motor 18", "Aleta de refrigeración del motor 19", "Aleta de refrigeración del motor 20", "Tapa posterior del motor", "Cubierta del ventilador", "Ventilador del motor", "Eje del ventilador", "Carril izquierdo del motor", "Pie del motor 1", "Fijación del motor 1", "Pie del motor 2", "Fijación del motor 2", "Carril derecho del motor", "Pie del motor 3", "Fijación del motor 3", "Pie del motor 4", "Fijación del motor 4", "Caja de bornes", "Junta de la caja de bornes", "Tapa de la caja de bornes", "Tornillo de la caja de bornes 1", "Tornillo de la caja de bornes 2", "Tornillo de la caja de bornes 3", "Tornillo de la caja de bornes 4", "Prensaestopa del motor", "Tapón de la caja de bornes", "Alojamiento del drenaje", "Tapón de drenaje", "Boca de llenado de aceite", "Tapón de llenado de aceite"},
                    new String[] {"Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos", "Base y apoyos", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Bomba", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Rodamientos y eje", "Bomba", "Acoplamiento", "Acoplamiento", "Acoplamiento", "Motor", "Acoplamiento", "Acoplamiento", "Acoplamiento", "Acoplamiento", "Acoplamiento", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Motor", "Bomba", "Bomba", "Rodamientos y eje", "Rodamientos y eje"},
                    new float[][] {{0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {-0.18f, 0.02f, 0.12f}, {0.0f, 0.0f, 0.4f}, {0.0f, 0.0f, 0.4f}, {0.0f, 0.0f, 0.4f}, {-0.18f, 0.02f, 0.12f}, {0.0f, 0.0f, 0.4f}, {0.0f, 0.0f, 0.4f}, {0.0f, 0.0f, 0.4f}, {0.0f, 0.0f, 0.4f}, {0.0f, 0.0f, 0.4f}, {0.0f, 0.0f, 0.4f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {0.19f, 0.06f, 0.04f}, {0.22f, 0.0f, -0.05f}, {0.22f, 0.0f, -0.05f}, {0.22f, 0.0f, -0.05f}, {0.22f, 0.0f, -0.05f}, {0.22f, 0.0f, -0.05f}, {0.22f, 0.0f, -0.05f}, {0.22f, 0.0f, -0.05f}, {0.0f, 0.08f, 0.16f}, {0.0f, 0.08f, -0.06f}, {0.12f, 0.2f, 0.0f}, {0.0f, 0.06f, 0.23f}, {0.0f, 0.03f, -0.14f}, {0.0f, 0.03f, -0.2f}, {0.0f, 0.03f, -0.26f}, {0.08f, 0.16f, -0.34f}, {0.0f, 0.3f, -0.1f}, {0.0f, 0.3f, -0.1f}, {0.0f, 0.3f, -0.1f}, {0.0f, 0.3f, -0.1f}, {0.0f, 0.3f, -0.1f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.28f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.06f, -0.28f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.53f}, {0.0f, 0.0f, -0.78f}, {0.0f, 0.0f, -0.64f}, {0.0f, 0.0f, -0.64f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.42f}, {0.22f, 0.13f, -0.42f}, {0.22f, 0.18f, -0.42f}, {0.22f, 0.23f, -0.42f}, {0.22f, 0.23f, -0.42f}, {0.22f, 0.23f, -0.42f}, {0.22f, 0.23f, -0.42f}, {0.22f, 0.23f, -0.42f}, {0.22f, 0.13f, -0.42f}, {0.22f, 0.13f, -0.42f}, {-0.18f, 0.02f, 0.12f}, {-0.18f, 0.02f, 0.12f}, {0.22f, 0.0f, -0.05f}, {0.22f, 0.0f, -0.05f}}),
            new ReviewedAssembly(
                    "TUIN-PLANETARY-3D-V1",
                    "Reductor planetario",
                    "planetary-gearbox",
                    "48bd23202d3f6840a8494b2ef9d6814dc8392e54b8e137eccf8a5507f3a2c1f6",
                    3404192,
                    43160,
                    0.237f,
                    new String[] {"PG-001", "PG-002", "PG-003", "PG-004", "PG-005", "PG-006", "PG-007", "PG-008", "PG-009", "PG-010", "PG-011", "PG-012", "PG-013", "PG-014", "PG-015", "PG-016", "PG-017", "PG-018", "PG-019", "PG-020", "PG-021", "PG-022", "PG-023", "PG-024", "PG-025", "PG-026", "PG-027", "PG-028", "PG-029", "PG-030", "PG-031", "PG-032", "PG-033", "PG-034", "PG-035", "PG-036", "PG-037", "PG-038", "PG-039", "PG-040", "PG-041", "PG-042"},
                    new String[] {"Carcasa circular", "Corona interior", "Engranaje solar", "Eje de entrada", "Porta-satélites", "Eje de salida y cubo", "Satélite 1", "Buje del satélite 1", "Pasador del satélite 1", "Arandela axial del satélite 1", "Satélite 2", "Buje del satélite 2", "Pasador del satélite 2", "Arandela axial del satélite 2", "Satélite 3", "Buje del satélite 3", "Pasador del satélite 3", "Arandela axial del satélite 3", "Tapa posterior", "Aro exterior del apoyo posterior", "Sello del apoyo posterior", "Aro interior del apoyo posterior", "Cubierta de inspección", "Aro de retención frontal", "Soporte delantero", "Aro exterior del apoyo delantero", "Sello del apoyo delantero", "Aro interior del apoyo delantero", "Fijación frontal 1", "Fijación posterior 1", "Fijación frontal 2", "Fijación posterior 2", "Fijación frontal 3", "Fijación posterior 3", "Fijación frontal 4", "Fijación posterior 4", "Fijación frontal 5", "Fijación posterior 5", "Fijación frontal 6", "Fijación posterior 6", "Pie y pedestal 1", "Pie y pedestal 2"},
                    new String[] {"Carcasa y apoyos", "Engranajes y transmisión", "Engranajes y transmisión", "Ejes y bujes", "Engranajes y transmisión", "Ejes y bujes", "Engranajes y transmisión", "Ejes y bujes", "Ejes y bujes", "Ejes y bujes", "Engranajes y transmisión", "Ejes y bujes", "Ejes y bujes", "Ejes y bujes", "Engranajes y transmisión", "Ejes y bujes", "Ejes y bujes", "Ejes y bujes", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Cubiertas y rodamientos", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Fijaciones", "Carcasa y apoyos", "Carcasa y apoyos"},
                    new float[][] {{0.0f, 0.0f, 0.0f}, {0.0f, 0.04f, 0.0f}, {0.0f, 0.12f, 0.18f}, {0.0f, 0.12f, 0.32f}, {0.0f, 0.04f, -0.16f}, {0.0f, 0.04f, -0.32f}, {-0.14f, 0.07f, 0.12f}, {-0.14f, 0.07f, 0.22f}, {-0.14f, 0.07f, -0.1f}, {-0.14f, 0.07f, 0.32f}, {0.14f, 0.07f, 0.12f}, {0.14f, 0.07f, 0.22f}, {0.14f, 0.07f, -0.1f}, {0.14f, 0.07f, 0.32f}, {0.0f, 0.2f, 0.12f}, {0.0f, 0.2f, 0.22f}, {0.0f, 0.2f, -0.1f}, {0.0f, 0.2f, 0.32f}, {0.0f, 0.0f, -0.36f}, {0.0f, 0.0f, -0.42f}, {0.0f, 0.0f, -0.455f}, {0.0f, 0.0f, -0.49f}, {0.0f, 0.0f, 0.39f}, {0.0f, 0.0f, 0.445f}, {0.0f, 0.0f, 0.5f}, {0.0f, 0.0f, 0.555f}, {0.0f, 0.0f, 0.61f}, {0.0f, 0.0f, 0.665f}, {0.0f, 0.0f, 0.75f}, {0.0f, 0.0f, -0.55f}, {0.0f, 0.0f, 0.75f}, {0.0f, 0.0f, -0.55f}, {0.0f, 0.0f, 0.75f}, {0.0f, 0.0f, -0.55f}, {0.0f, 0.0f, 0.75f}, {0.0f, 0.0f, -0.55f}, {0.0f, 0.0f, 0.75f}, {0.0f, 0.0f, -0.55f}, {0.0f, 0.0f, 0.75f}, {0.0f, 0.0f, -0.55f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}}),
            new ReviewedAssembly(
                    "TUIN-CHECK-VALVE-3D-V1",
                    "Válvula de retención",
                    "check-valve",
                    "e663bc8c3a4fe7b66ba6bfc33537f53c8fb3c4b9ca1aedc8204bdd21264818ed",
                    347420,
                    11062,
                    0.2921f,
                    new String[] {"CV-001", "CV-002", "CV-003", "CV-004", "CV-005", "CV-006", "CV-007", "CV-008", "CV-009", "CV-010", "CV-011"},
                    new String[] {"Cuerpo", "Brida del cuerpo", "Tapa", "Junta de tapa", "Espárragos y tuercas de tapa", "Disco de cierre", "Brida de entrada", "Brida de salida", "Apoyos de bisagra", "Tapones del pasador", "Anillo de asiento"},
                    new String[] {"Cuerpo y conexiones", "Cuerpo y conexiones", "Tapa y estanqueidad", "Tapa y estanqueidad", "Tapa y estanqueidad", "Cierre y asiento", "Cuerpo y conexiones", "Cuerpo y conexiones", "Bisagra", "Bisagra", "Cierre y asiento"},
                    new float[][] {{0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.18f, 0.0f}, {0.0f, 0.1f, 0.0f}, {0.0f, 0.25f, 0.0f}, {0.08f, 0.13f, 0.08f}, {-0.16f, 0.0f, 0.0f}, {0.16f, 0.0f, 0.0f}, {0.08f, 0.16f, -0.06f}, {0.16f, 0.16f, -0.06f}, {0.0f, 0.05f, -0.15f}}),
            new ReviewedAssembly(
                    "TUIN-HYDRAULIC-3D-V1",
                    "Cilindro hidráulico",
                    "hydraulic-cylinder",
                    "0aa756eafd9f8882ac67ef4b58987d765c0a62047af8f66b85d7f7147c2f726d",
                    159400,
                    4888,
                    0.822f,
                    new String[] {"HC-001", "HC-002", "HC-003", "HC-004", "HC-005", "HC-006", "HC-007"},
                    new String[] {"Tubo del cilindro", "Extremo posterior con horquilla", "Cabezal y guía del vástago", "Tirantes y tuercas", "Pistón", "Vástago", "Ojo del vástago"},
                    new String[] {"Estructura y extremos", "Estructura y extremos", "Estructura y extremos", "Estructura y extremos", "Pistón y vástago", "Pistón y vástago", "Pistón y vástago"},
                    new float[][] {{0.0f, 0.0f, 0.0f}, {-0.18f, 0.0f, 0.0f}, {0.18f, 0.0f, 0.0f}, {0.0f, 0.12f, 0.15f}, {0.05f, 0.13f, 0.0f}, {0.38f, 0.0f, 0.0f}, {0.5f, 0.0f, 0.0f}})};

    /**
     * Bound by position, so reordering ALL changes which entry this names. It must stay below ALL
     * because static initializers run in textual order.
     */
    static final ReviewedAssembly CENTRIFUGAL = ALL[0];

    /**
     * Set from the constructor's id parameter, and it is the key that find and validate match
     * against.
     */
    final String modelId;
    final String title;
    final String file;
    /**
     * Stored exactly as given, and nothing in this class reads or checks it.
     */
    final String sha256;
    final int bytes;
    final int triangles;
    final float sourceLength;
    /**
     * Derived from the length of codes rather than passed in, and it is the upper bound used by
     * every accessor.
     */
    final int components;
    /**
     * The four private arrays are kept by reference, not copied. Because the class exposes only
     * single elements through the accessors, callers cannot replace or resize them.
     */
    private final String[] codes;
    private final String[] names;
    private final String[] groups;
    /**
     * Each row is read at axes 0 to 2, so every row needs at least three values.
     */
    private final float[][] offsets;

    /**
     * Private, so the four entries in ALL are the only instances. Precondition: names, groups and
     * offsets must be at least as long as codes. The accessors bound indexes by codes.length only,
     * so a shorter array would throw ArrayIndexOutOfBoundsException inside an accessor instead of
     * returning the empty fallback.
     */
    private ReviewedAssembly(
            String id,
            String title,
            String file,
            String sha256,
            int bytes,
            int triangles,
            float sourceLength,
            String[] codes,
            String[] names,
            String[] groups,
            float[][] offsets
    ) {
        this.modelId = id;
        this.title = title;
        this.file = file;
        this.sha256 = sha256;
        this.bytes = bytes;
        this.triangles = triangles;
        this.sourceLength = sourceLength;
        this.codes = codes;
        this.names = names;
        this.groups = groups;
        this.offsets = offsets;
        // Computed last from codes, so components always equals the number of codes even if the
        // other arrays differ in length.
        this.components = codes.length;
    }

    /**
     * Linear scan in table order, where the first match wins, so a duplicate id would hide every
     * later entry with that id. A null id never matches, because String.equals returns false for
     * null, and it ends in the same IllegalArgumentException as an unknown id.
     */
    static ReviewedAssembly find(String id) {
        for (ReviewedAssembly model : ALL) if (model.modelId.equals(id)) return model;
        throw new IllegalArgumentException("Unknown assembly");
    }

    // A launch needs the expected marker and an expiry that lies in the future, at most ten minutes ahead.
    static ReviewedAssembly validate(String id, String target, Long expiry, long now) {
        // The lookup runs before the launch checks, so an unknown id fails with "Unknown assembly"
        // even when the marker or expiry is also bad.
        ReviewedAssembly model = find(id);
        // The constant is on the left so a null target compares false instead of throwing. The
        // null test on expiry comes before the comparisons that unbox it, and short-circuiting
        // keeps those from throwing NullPointerException. With now = 1000, an expiry of 601000
        // passes because the difference is exactly 600000. An expiry of 601001 fails, and so does
        // any expiry at or below 1000. A now of zero or less is rejected whatever the expiry.
        if (!"TUIN-RA-DESPIECE".equals(target) || expiry == null || now <= 0
                || expiry <= now || expiry - now > 600000) {
            // The same message covers every launch failure, so callers cannot tell from it which
            // condition failed.
            throw new IllegalArgumentException("Invalid assembly launch");
        }
        return model;
    }

    /**
     * Returns the empty string for any index outside 0 to components minus one instead of
     * throwing. In the hydraulic entry, with seven components, code(6) gives "HC-007" and code(7)
     * or code(-1) gives "".
     */
    String code(int index) { return index >= 0 && index < components ? codes[index] : ""; }
    /**
     * Uses the same bounds as code, so name(i) and code(i) always describe the same component.
     */
    String name(int index) { return index >= 0 && index < components ? names[index] : ""; }
    /**
     * An out-of-range index gives "" like the other text accessors, so callers comparing groups
     * should not treat "" as a real group.
     */
    String group(int index) { return index >= 0 && index < components ? groups[index] : ""; }
    /**
     * Both the component index and the axis are checked, and a failure on either returns 0f. In
     * the hydraulic entry, offset(5, 0) gives 0.38f for "Vástago", while offset(5, 3) and
     * offset(7, 0) give 0f. Callers cannot tell that fallback apart from a real zero component,
     * such as offset(0, 0).
     */
    float offset(int index, int axis) {
        return index >= 0 && index < components && axis >= 0 && axis < 3 ? offsets[index][axis] : 0f;
    }
}
