/*
 * Connects the capture view's focus changes to the service's refocus path in DispatchRunnable kind
 * 0.
 */
package app.floating.overlay;

import android.util.Log;
import android.view.View;

import com.garbetra.aliol.FloatingNumberService;

/**
 * View 포커스 변경 콜백. 포커스를 잃으면 100ms 뒤 키보드 포커스를 다시 요청.
 */
public final class KeyboardFocusListener implements View.OnFocusChangeListener {

    public final FloatingNumberService service;

    public KeyboardFocusListener(FloatingNumberService service) {
        this.service = service;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        Log.d("FloatingService", "⌨️ keyboardCapture focus=" + hasFocus);
        if (!hasFocus) {
            // Posting through the view runs the retry on the view's thread. Kind 0 calls
            // requestKeyboardFocus with the reason "refocus".
            v.postDelayed(new DispatchRunnable(service, 0), 100);
        }
    }
}
