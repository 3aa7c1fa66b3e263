package app.floating.overlay;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.garbetra.aliol.FloatingNumberService;

/**
 * 하드웨어 키보드 0–9 및 엔터(KEYCODE 7–16, 66, 144–153, 160) → 브로드캐스트.
 */
public final class KeyboardKeyListener implements View.OnKeyListener {

    public final FloatingNumberService service;

    public KeyboardKeyListener(FloatingNumberService service) {
        this.service = service;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled, so each keypress broadcasts once. Returning false on
        // ACTION_UP lets other handlers see it.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        String key = null;
        boolean isNumber = false;
        boolean isEnter = false;

        // Keycodes 7–16 are KEYCODE_0–9, and 144–153 are the numpad digits. Subtracting the base
        // gives the digit, e.g. 151 − 144 = 7.
        if (keyCode >= 7 && keyCode <= 16) {
            key = String.valueOf(keyCode - 7);
            isNumber = true;
        } else if (keyCode >= 144 && keyCode <= 153) {
            key = String.valueOf(keyCode - 144);
            isNumber = true;
        } else if (keyCode == 66 || keyCode == 160) {
            key = "enter";
            isEnter = true;
        }

        if (isNumber || isEnter) {
            FloatingNumberService svc = service;
            Log.d("FloatingService", "⌨️ [tag] 키보드: " + key + " (keyCode: " + keyCode + ")");
            Intent broadcastIntent = new Intent("com.garbetra.aliol.KEYBOARD_INPUT");
            // setPackage keeps this broadcast inside the app's own package.
            broadcastIntent.setPackage(svc.getPackageName());
            broadcastIntent.putExtra("key", key);
            broadcastIntent.putExtra("keyCode", keyCode);
            broadcastIntent.putExtra("isNumber", isNumber);
            broadcastIntent.putExtra("isEnter", isEnter);
            svc.sendBroadcast(broadcastIntent);
            return true;
        }
        return false;
    }
}
