/*
 * Static helpers that run entrance, press and pulse effects through each view's
 * ViewPropertyAnimator. An entrance takes two calls: hideForEntrance puts the view in a hidden,
 * offset start state, and enter later animates alpha and translation back to their defaults.
 * showNow skips the animation and sets those defaults directly.
 */
package com.zalrolio.launcher.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/** Shared motion helpers so every screen animates the same way. */
public final class GalaxyUi {
    private GalaxyUi() {
    }

    /** Pre-hide a view before its entrance; it slides back and fades in as it enters. */
    public static void hideForEntrance(View target, float translateXdp, float translateYdp) {
        if (target == null) {
            return;
        }
        // Offsets are given in dp and converted with the density; 12 dp at density 3 becomes 36
        // px.
        float d = target.getResources().getDisplayMetrics().density;
        target.animate().cancel();
        target.setAlpha(0f);
        target.setTranslationX(translateXdp * d);
        target.setTranslationY(translateYdp * d);
    }

    public static void enter(View target, long delayMs, long durationMs) {
        if (target == null) {
            return;
        }
        // Animates to absolute targets from the current values, so it works whatever state the
        // view starts in.
        target.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .setStartDelay(delayMs)
                .setDuration(durationMs)
                .setInterpolator(new DecelerateInterpolator(2.2f))
                .start();
    }

    /** Skip the entrance and restore defaults instead. */
    public static void showNow(View target) {
        if (target == null) {
            return;
        }
        target.animate().cancel();
        target.setAlpha(1f);
        target.setTranslationX(0f);
        target.setTranslationY(0f);
    }

    /** Springy pressed state; the touch event is not consumed. */
    public static void pressFeedback(View target) {
        if (target == null) {
            return;
        }
        // Replaces any earlier touch listener. Returning false leaves the event to the view's own
        // handling, so clicks still fire.
        target.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // An entrance's start delay stays on the animator; a press starts at once.
                    v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).setStartDelay(0).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(200)
                            .setInterpolator(new OvershootInterpolator(2.4f)).start();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /** A soft pulse used to draw the eye. */
    public static void pulse(View target) {
        if (target == null) {
            return;
        }
        target.animate().cancel();
        // Grows 5% over 140 ms, then the end action springs back with an overshoot.
        target.animate().scaleX(1.05f).scaleY(1.05f).setDuration(140).setStartDelay(0)
                .withEndAction(() -> target.animate().scaleX(1f).scaleY(1f).setDuration(260)
                        .setInterpolator(new OvershootInterpolator(3f)).start())
                .start();
    }
}
