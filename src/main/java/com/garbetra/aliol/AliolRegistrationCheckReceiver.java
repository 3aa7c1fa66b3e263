/*
 * Turns a broadcast carrying the registration-check action into a launch of MainActivity with the
 * boolean extra check_registration set to true, which MainActivity reads and removes in onCreate
 * or onNewIntent.
 */
package com.garbetra.aliol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AliolRegistrationCheckReceiver extends BroadcastReceiver {
    private static final String ACTION_CHECK_REG = "com.garbetra.aliol.ACTION_CHECK_REGISTRATION";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (!ACTION_CHECK_REG.equals(intent.getAction())) return;

        Log.i("AliolRegCheckRx", "check registration broadcast received");

        // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP with
        // CLEAR_TOP lets a running MainActivity get the extra through onNewIntent rather than a
        // second instance.
        Intent launch = new Intent(context, MainActivity.class);
        launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );
        launch.putExtra("check_registration", true);
        context.startActivity(launch);
    }
}
