/*
 * Stand-in for Flutter, the host of the phone (its engine and its Dart app), which is not rebuilt
 * here: only the members SAMP calls, doing what the phone needs of them in a run.
 */
package io.flutter.embedding.android;

public enum TransparencyMode {
    opaque, transparent
}
