package insets;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

public final class InsetsHelper {
    /** Hides the system bars of the kiosk window; a swipe shows them for a moment. */
    public static void configureInsets(WindowInsetsController controller) {
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
