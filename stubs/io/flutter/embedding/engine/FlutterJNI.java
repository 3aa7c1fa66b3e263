// Stand-in for the Flutter engine's native bridge. The engine is not here, so the call only logs.
package io.flutter.embedding.engine;

import android.util.Log;

public class FlutterJNI {
    public void prefetchDefaultFontManager() {
        Log.d("FlutterEngine", "prefetchDefaultFontManager");
    }
}
