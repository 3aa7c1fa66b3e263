/*
 * For each uncaught exception, chooses between relaunching the app and the normal crash path. The
 * choice depends on a boolean in app-private shared preferences that defaults to off.
 */
package app.floating.overlay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Decorator pattern: wraps the default exception handler.
 * If crash_restart_enabled, restarts app; otherwise delegates to default handler.
 */
public final class KioskCrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public KioskCrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // A missing preference reads as false, so the default handler runs unless restart was
            // turned on explicitly.
            boolean enabled = context.getApplicationContext()
                    .getSharedPreferences("alio_kiosk_prefs", Context.MODE_PRIVATE)
                    .getBoolean("crash_restart_enabled", false);
            if (enabled) {
                Log.e("KioskCrashHandler", "Uncaught exception; restarting app", throwable);
                try {
                    Intent launchIntent =
                            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent != null) {
                        // NEW_TASK is needed because the stored context need not be an activity.
                        launchIntent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(launchIntent);
                    }
                } catch (Exception ignored) {
                }
                // The process is killed whether or not the relaunch succeeded, and in this branch
                // the default handler is never called.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
        } catch (Exception e) {
            // If reading the preference throws, the error is logged and the crash falls through to
            // the default handler.
            Log.e("KioskCrashHandler", "Crash handler error", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
