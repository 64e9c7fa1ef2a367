package com.zalrolio.launcher.ui;

import android.graphics.Path;

/** The logo's outline, in the 99.26 x 100 unit box that its views scale to their size. */
final class GalaxyGlyph {

    private GalaxyGlyph() {
    }

    /** A new closed path on each call, since callers transform and measure their own copy. */
    static Path create() {
        Path path = new Path();
        path.moveTo(49.63f, 0f);
        path.lineTo(99.26f, 50f);
        path.lineTo(49.63f, 100f);
        path.lineTo(0f, 50f);
        path.close();
        return path;
    }
}
