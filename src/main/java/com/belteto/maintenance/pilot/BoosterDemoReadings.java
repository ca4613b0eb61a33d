/*
 * Checks that a pump sample comes from the simulation source, uses one of two fixed tag and NFC
 * UID pairings, and has finite values within range. It then formats pressure, hours and
 * temperature as display strings, and any failed check throws IllegalArgumentException.
 */
package com.belteto.maintenance.pilot;

import java.util.Locale;

final class BoosterDemoReadings {
  static String[] validate(
      String source, String tag, String tagNfcUid,
      double pressureBar, double hours, double temperatureC
  ) {
    boolean controlledTag = ("nexo-boosters-pump-a".equals(tag) && "P-201A".equals(tagNfcUid))
        || ("nexo-boosters-pump-b".equals(tag) && "P-201B".equals(tagNfcUid));
    if (
        !"simulation".equals(source) || !controlledTag ||
        !bounded(pressureBar, 0, 30) || !bounded(hours, 0, 500000) ||
        !bounded(temperatureC, 0, 120)
    ) {
      throw new IllegalArgumentException("Invalid fictional pump sample");
    }
    // es-AR uses a comma as the decimal separator and a period for grouping, so 1234.5 hours
    // becomes "1.234,5 h".
    Locale locale = Locale.forLanguageTag("es-AR");
    return new String[] {
        String.format(locale, "%.1f bar", pressureBar),
        String.format(locale, "%,.1f h", hours),
        String.format(locale, "%.1f °C", temperatureC)
    };
  }

  private static boolean bounded(double value, double minimum, double maximum) {
    return Double.isFinite(value) && value >= minimum && value <= maximum;
  }
}
