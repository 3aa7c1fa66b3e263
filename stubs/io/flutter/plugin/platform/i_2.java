// Stand-in for a Flutter engine class that DispatchRunnable hands on to. The engine is not here, so
// g only logs its argument.
package io.flutter.plugin.platform;

import android.util.Log;

public class i_2 {
    public void g(boolean value) {
        Log.d("FlutterEngine", "i_2.g(" + value + ")");
    }
}
