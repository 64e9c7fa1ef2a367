/*
 * Stand-in for Flutter, the host of the phone (its engine and its Dart app), which is not rebuilt
 * here: only the members SAMP calls, doing what the phone needs of them in a run.
 */
package io.flutter.embedding.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

/** Shows a cached engine; its renderer displays while the fragment's view is shown. */
public class FlutterFragment extends Fragment {

    private static final String ENGINE_ID = "cached_engine_id";

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(engineId);
    }

    public static class CachedEngineFragmentBuilder {
        private final String engineId;

        CachedEngineFragmentBuilder(String engineId) {
            this.engineId = engineId;
        }

        public CachedEngineFragmentBuilder renderMode(RenderMode mode) {
            return this;
        }

        public CachedEngineFragmentBuilder transparencyMode(TransparencyMode mode) {
            return this;
        }

        public FlutterFragment build() {
            FlutterFragment fragment = new FlutterFragment();
            Bundle arguments = new Bundle();
            arguments.putString(ENGINE_ID, engineId);
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        FlutterEngine engine = FlutterEngineCache.getInstance().get(requireArguments().getString(ENGINE_ID));
        return new View(requireContext()) {
            @Override
            public void onVisibilityAggregated(boolean isVisible) {
                super.onVisibilityAggregated(isVisible);
                engine.getRenderer().setDisplaying(isVisible);
            }
        };
    }

    public void onPostResume() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onUserLeaveHint() {
    }

    public void onTrimMemory(int level) {
    }
}
