/*
 * Stand-in for the game engine's activity, which the game itself provides: a SurfaceView the
 * engine would render into, with the FrameLayout mAndroidUI over it for the Android overlays.
 * The engine's native side is stubs/src/test/java/com/zalrolio/online/ShadowSAMP.java.
 */
package com.zalrolio.online;

import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class GTASA extends FragmentActivity {

    protected FrameLayout mAndroidUI;
    private SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        root.addView(mSurfaceView);
        mAndroidUI = new FrameLayout(this);
        root.addView(mAndroidUI);
        setContentView(root);
    }

    public SurfaceView GetSurfaceView() {
        return mSurfaceView;
    }

    public native void onEventBackPressed();
}
