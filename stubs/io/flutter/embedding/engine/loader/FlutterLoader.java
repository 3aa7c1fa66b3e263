// Stand-in for the Flutter engine's loader: it only holds the native bridge.
package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

public final class FlutterLoader {
    public final FlutterJNI jni;

    public FlutterLoader(FlutterJNI jni) {
        this.jni = jni;
    }
}
