/*
 * Turns raw touch events into rotate, scale and tap callbacks, asking the listener at each event
 * whether input is enabled. Permission for a gesture is taken at ACTION_DOWN, revoked if the
 * listener reports disabled mid-gesture, and cleared on up or cancel. The scale detector sees
 * every event so its tracking stays consistent, and scaling is reported only while exactly two
 * pointers are down.
 */
package com.belteto.maintenance.pilot;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * One finger rotates once it moves past the touch slop, two fingers pinch-scale, and a tap without
 * a drag clicks the view and reports the tap. Every event is consumed.
 */
final class PrincipalTouchController implements View.OnTouchListener {
    interface Listener {
        boolean enabled();
        void rotate(float normalizedX, float normalizedY);
        void scale(float factor);
        void tap(float x, float y);
    }

    private final Listener listener;
    private final ScaleGestureDetector scaling;
    private final float slop;
    /**
     * pointer is the id of the single tracking finger, -1 when there is none; count is the current
     * event's pointer count, read by the scale callbacks.
     */
    private int pointer = -1, count;
    private float lastX, lastY, startX, startY;
    private boolean dragging, multiple, gestureAllowed;

    PrincipalTouchController(Context context, Listener listener) {
        this.listener = listener;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                return count == 2 && listener.enabled() && gestureAllowed;
            }

            @Override public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (count == 2 && listener.enabled() && gestureAllowed && Float.isFinite(factor) && factor > 0)
                    listener.scale(factor);
                // Returning true makes the detector take the current span as the new reference, so
                // each factor is relative to the previous event.
                return true;
            }
        });
        // With quick scale and stylus scale off, only a two-finger pinch can start scaling.
        scaling.setQuickScaleEnabled(false);
        scaling.setStylusScaleEnabled(false);
    }

    private void reset() {
        pointer = -1;
        dragging = false;
        multiple = false;
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        count = event.getPointerCount();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) gestureAllowed = listener.enabled();
        if (!listener.enabled()) gestureAllowed = false;
        // Fed before the permission check so the detector follows the whole event stream even when
        // the event is ignored.
        scaling.onTouchEvent(event);
        if (!gestureAllowed) {
            reset();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            pointer = event.getPointerId(0);
            startX = lastX = event.getX(0);
            startY = lastY = event.getY(0);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || count > 1) {
            multiple = true;
            dragging = false;
            pointer = -1;
        } else if (action == MotionEvent.ACTION_MOVE && !multiple && !scaling.isInProgress() && pointer >= 0) {
            int index = event.findPointerIndex(pointer);
            if (index < 0) {
                reset();
                return true;
            }
            float x = event.getX(index), y = event.getY(index);
            // Deltas are divided by the shorter view side, at least 1 to avoid dividing by zero; a
            // 100 px move on a 1000 px side gives 0.1.
            float unit = Math.max(1, Math.min(view.getWidth(), view.getHeight()));
            if (!dragging && Math.hypot(x - startX, y - startY) >= slop) dragging = true;
            // lastX and lastY update on every move, even before the slop is passed, so the first
            // rotate step covers only the movement since the previous event.
            if (dragging) listener.rotate((x - lastX) / unit, (y - lastY) / unit);
            lastX = x;
            lastY = y;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!dragging && !multiple && action == MotionEvent.ACTION_UP) {
                view.performClick();
                listener.tap(event.getX(0), event.getY(0));
            }
            reset();
            // Nothing acts again until the next ACTION_DOWN reads enabled() afresh.
            gestureAllowed = false;
        }
        return true;
    }
}
