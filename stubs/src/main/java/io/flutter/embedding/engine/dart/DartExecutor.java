/*
 * Stand-in for Flutter, the host of the phone (its engine and its Dart app), which is not rebuilt
 * here: only the members SAMP calls, doing what the phone needs of them in a run.
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

/** Runs no Dart: the phone's Dart side is whoever calls the channels' handlers. */
public class DartExecutor implements BinaryMessenger {

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        Log.i("Flutter", "Dart entrypoint " + entrypoint.name);
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public static class DartEntrypoint {
        final String name;

        private DartEntrypoint(String name) {
            this.name = name;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
