/*
 * Holds the animation and selection state of an exploded assembly view. amount eases between 0 and
 * 1 over 700 units of the caller's clock after each toggle, starting from whatever point the
 * previous animation had reached. A selected component index can be isolated only while it is
 * valid. use switches the component count and clears all state, so an earlier selection never
 * carries over to a different assembly.
 */
package com.belteto.maintenance.pilot;

final class CentrifugalAssembly {
  private int components = CentrifugalModelPolicy.COMPONENTS;
  private float from;
  private float target;
  private long started = -1;
  private int selected = -1;
  private boolean isolated;

  void use(ReviewedAssembly definition) {
    components = definition.components;
    reset();
  }

  float amount(long now) {
    if (started < 0) return target;
    float progress = Math.max(0, Math.min(1, (now - started) / 700f));
    // Smoothstep easing: progress 0.5 gives 0.5, and progress 0.25 gives 0.0625 × 2.5 = 0.15625.
    float eased = progress * progress * (3 - 2 * progress);
    return from + (target - from) * eased;
  }

  void toggle(long now) {
    from = amount(now);
    target = target > 0 ? 0 : 1;
    started = now;
    isolated = false;
  }

  boolean opening() { return target > 0; }

  void select(int component) {
    selected = component >= 0 && component < components ? component : -1;
    if (selected < 0) isolated = false;
  }

  int selected() { return selected; }
  boolean isolated() { return isolated; }

  void isolate() {
    if (selected >= 0) isolated = !isolated;
  }

  void reset() {
    from = 0;
    target = 0;
    started = -1;
    selected = -1;
    isolated = false;
  }
}
