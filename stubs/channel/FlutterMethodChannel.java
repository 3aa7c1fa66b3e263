// Stand-in for Flutter's method channel. The Dart side that would answer is not here, so each call
// is logged under the tag "FlutterChannel" with its channel name, method and arguments.
package channel;

import android.util.Log;

public final class FlutterMethodChannel {
    public final String name;

    public FlutterMethodChannel(String name) {
        this.name = name;
    }

    public final void invokeMethod(String method, Object arguments, Object reply) {
        Log.d("FlutterChannel", name + " " + method + " " + arguments);
    }
}
