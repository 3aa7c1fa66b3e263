/*
 * Turns digit and Enter key presses on the capture view into an app-internal KEYBOARD_INPUT
 * broadcast. The broadcast carries the key text, the raw key code and two type flags.
 */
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
        // Only ACTION_DOWN is handled, so each press sends one broadcast. Auto-repeat from a held
        // key arrives as more DOWN events and sends more broadcasts, while UP events pass on
        // unconsumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        String key = null;
        boolean isNumber = false;
        boolean isEnter = false;

        // Subtracting the first keycode of its row gives the digit, e.g. KEYCODE_NUMPAD_7 gives 7.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            key = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
            isNumber = true;
        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            key = String.valueOf(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            isNumber = true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Both Enter keys send the same key text "enter", and keyCode still tells them apart.
            key = "enter";
            isEnter = true;
        }

        if (isNumber || isEnter) {
            Log.d("FloatingService", "⌨️ [tag] 키보드: " + key + " (keyCode: " + keyCode + ")");
            Intent broadcastIntent = new Intent("com.garbetra.aliol.KEYBOARD_INPUT");
            broadcastIntent.setPackage(service.getPackageName());
            broadcastIntent.putExtra("key", key);
            broadcastIntent.putExtra("keyCode", keyCode);
            broadcastIntent.putExtra("isNumber", isNumber);
            broadcastIntent.putExtra("isEnter", isEnter);
            service.sendBroadcast(broadcastIntent);
            // Consuming the event stops the view from also handling a digit or Enter. Other keys
            // return false and reach the default handling.
            return true;
        }
        return false;
    }
}
