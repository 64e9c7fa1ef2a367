package com.zalrolio.online;

/** Reports the height that the soft keyboard takes from the game's window. */
public class HeightProvider {

    public interface HeightListener {
        void onHeightChanged(int height, int orientation);
    }
}
