/*
 * Stand-in for Flutter, the host of the phone (its engine and its Dart app), which is not rebuilt
 * here: only the members SAMP calls, doing what the phone needs of them in a run.
 */
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {

    private final List<FlutterUiDisplayListener> listeners = new ArrayList<>();
    private boolean displaying;

    public boolean isDisplayingFlutterUi() {
        return displaying;
    }

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
    }

    /** Called by the fragment's view as it is shown or hidden. */
    public void setDisplaying(boolean shown) {
        if (shown == displaying) return;
        displaying = shown;
        for (FlutterUiDisplayListener listener : listeners) {
            if (shown) listener.onFlutterUiDisplayed();
            else listener.onFlutterUiNoLongerDisplayed();
        }
    }
}
