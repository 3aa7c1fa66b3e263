/*
 * Turns a broadcast carrying the config-open action into a launch of MainActivity with the boolean
 * extra open_config set to true, which MainActivity reads and removes in onCreate or onNewIntent.
 */
package com.garbetra.aliol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AliolConfigOpenReceiver extends BroadcastReceiver {
    private static final String ACTION_OPEN_ALIOL_CONFIG = "com.garbetra.aliol.ACTION_OPEN_ALIOL_CONFIG";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (!ACTION_OPEN_ALIOL_CONFIG.equals(intent.getAction())) return;

        Log.i("AliolConfigOpenRx", "open config broadcast received");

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
        launch.putExtra("open_config", true);
        context.startActivity(launch);
    }
}
