/*
 * Packages one MainActivity action as a Runnable, chosen by the integer kind given at
 * construction, so it can be posted for later execution. Kinds 0, 1, 3 and 4 delegate to activity
 * methods, and kind 2 brings MainActivity to the front. Kind 5 and every other value call a method
 * on the Dart side over the activity's method channel. Failures in the launch and channel branches
 * are caught and logged, so run() does not throw from them.
 */
package app.floating.overlay;

import android.content.Intent;
import android.util.Log;

import channel.FlutterMethodChannel;
import com.garbetra.aliol.MainActivity;

public final class ActivityTaskRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityTaskRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            activity.applyKioskWindowFlags();
            return;
        case 1:
            activity.applyLockTaskIfNeeded();
            return;
        case 2:
            try {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance through
                // onNewIntent instead of creating a new one. No NEW_TASK flag is needed because
                // the context is the activity itself.
                Intent i = new Intent(activity, MainActivity.class);
                i.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(i);
            } catch (Exception e) {
                Log.w("MainActivity", "bringToForeground: " + e.getMessage());
            }
            return;
        case 3:
            activity.handleRegistrationCheckRequest();
            return;
        case 4:
            activity.handleOpenConfigRequest();
            return;
        case 5:
            try {
                FlutterMethodChannel ch = activity.methodChannel;
                if (ch != null) {
                    ch.invokeMethod("checkRegistration", null, null);
                }
                Log.d("MainActivity", "✅ checkRegistration invoked on Flutter");
            } catch (Exception ex) {
                Log.e("MainActivity", "❌ checkRegistration failed: " + ex.getMessage());
            }
            return;
        // Any kind outside 0 to 5 lands here, not just 6.
        default:
            try {
                FlutterMethodChannel ch = activity.methodChannel;
                if (ch != null) {
                    ch.invokeMethod("openConfigDialog", null, null);
                }
                Log.d("MainActivity", "✅ openConfigDialog invoked on Flutter");
            } catch (Exception ex) {
                Log.e("MainActivity", "❌ openConfigDialog failed: " + ex.getMessage());
            }
            return;
        }
    }
}
