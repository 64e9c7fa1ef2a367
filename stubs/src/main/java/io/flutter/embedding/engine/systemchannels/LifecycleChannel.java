/*
 * Stand-in for Flutter, the host of the phone (its engine and its Dart app), which is not rebuilt
 * here: only the members SAMP calls, doing what the phone needs of them in a run.
 */
package io.flutter.embedding.engine.systemchannels;

import android.util.Log;

public class LifecycleChannel {

    public void appIsResumed() {
        Log.i("Flutter", "lifecycle resumed");
    }
}
