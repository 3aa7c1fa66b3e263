/*
 * Drives FloatingNumberService under Robolectric by sending it start intents whose "action" extra
 * picks a command. It then checks the overlay windows, tag views, layout flags, notifications and
 * log lines. Each test gets one service; start() redelivers intents through the same controller,
 * so each command acts on the state the earlier ones left. Windows are read back from the shadow
 * window manager, and what reaches Flutter is read from the log through Logs.
 */
package com.garbetra.aliol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingNumberServiceTest {
    /**
     * Only these two flags are compared. Masking with both shows whether a window is in
     * touch-through mode or in drag mode.
     */
    static final int NOT_TOUCHABLE = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    static final int NOT_FOCUSABLE = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * create() runs once per test instance, so keyboardCaptureView already exists even in tests
     * that never call start.
     */
    final ServiceController<FloatingNumberService> controller =
            Robolectric.buildService(FloatingNumberService.class).create();
    final FloatingNumberService service = controller.get();

    /**
     * Redelivers an intent to the same service with start id 1; the service keeps its state
     * between these calls.
     */
    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Commands travel in the "action" extra of an explicit intent, not in the intent's own action.
     */
    Intent command(String action) {
        return new Intent(app, FloatingNumberService.class).putExtra("action", action);
    }

    /**
     * Builds a full updatePosition command for the given slot, centred at (400, 100) with white
     * text on black. Tests override single extras after calling it.
     */
    Intent tag(int index, String number) {
        return command("updatePosition").putExtra("index", index).putExtra("number", number)
                .putExtra("x", 400.0).putExtra("y", 100.0)
                .putExtra("fontColor", "#FFFFFF").putExtra("backgroundColor", "#000000");
    }

    /**
     * Every view currently added through the service's window manager, including the keyboard
     * capture view.
     */
    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    String text(int index) {
        return service.getTextViewAt(index).getText().toString();
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts the lines under tag that contain part; used to count periodic, refocus and ensure
     * checks.
     */
    long logged(String tag, String part) {
        return Logs.of(tag).stream().filter(msg -> msg.contains(part)).count();
    }

    @Test
    public void bootStartsTheServiceThenMainActivityAndIgnoresOtherActions() {
        // A broadcast other than BOOT_COMPLETED, handed straight to the receiver, must start no
        // service.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());

        // The real boot broadcast must start the service with action bootStart. The receiver takes
        // a wake lock while handling it, and that lock must be released once the looper is idle.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals("bootStart", boot.getStringExtra("action"));

        // Starting the service creates boot_launch_channel. MainActivity is launched only after
        // 300 ms, with auto_start set to true.
        start(boot);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("boot_launch_channel"));
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(300);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("auto_start", false));
    }

    @Test
    public void bootFallsBackToAFullScreenNotificationCancelledFiveSecondsLater() {
        // Making Robolectric check activities and removing MainActivity makes the direct launch
        // fail. That forces fallback notification 9001 with a full-screen intent, which is
        // cancelled 5000 ms later.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, MainActivity.class));
        start(command("bootStart"));
        idleFor(300);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(9001).fullScreenIntent);
        idleFor(5000);
        assertNull(shadowOf(nm).getNotification(9001));
    }

    @Test
    public void serviceGoesForegroundAndKeepsKeyboardCaptureFocused() {
        start(new Intent(app, FloatingNumberService.class));
        // Going foreground uses notification id 1 and the special-use type. The only window at
        // this point is the keyboard capture view.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
        assertEquals(Collections.singletonList(service.keyboardCaptureView), windows());
        int flags = ((WindowManager.LayoutParams) service.keyboardCaptureView.getLayoutParams()).flags;
        // The capture view is not touchable but stays focusable, so it receives keys without
        // blocking touches to whatever lies beneath it.
        assertEquals(NOT_TOUCHABLE, flags & (NOT_TOUCHABLE | NOT_FOCUSABLE));

        // Two waits of 3000 ms must log exactly two periodic focus checks.
        idleFor(3000);
        idleFor(3000);
        assertEquals(2, logged("FloatingService", "(periodic)"));

        // Losing focus must trigger one refocus within 100 ms.
        service.keyboardCaptureView.clearFocus();
        idleFor(100);
        assertEquals(1, logged("FloatingService", "(refocus)"));

        // ensureKeyboardListener checks the capture view once and must not add a second window.
        start(command("ensureKeyboardListener"));
        assertEquals(1, logged("FloatingService", "(ensure)"));
        assertEquals(1, windows().size());
    }

    @Test
    public void numbersReplaceAllTagsWithDefaultStyledTags() {
        // A numbers array replaces every tag. After ["12", "7"], sending ["5"] leaves one tag plus
        // the capture view, with default white-on-#2A67A6 colours.
        start(new Intent(app, FloatingNumberService.class).putExtra("numbers", new String[] {"12", "7"}));
        assertEquals("7", text(1));
        start(new Intent(app, FloatingNumberService.class).putExtra("numbers", new String[] {"5"}));
        assertEquals(1, service.numberViews.size());
        assertEquals("5", text(0));
        assertEquals(2, windows().size());
        assertEquals("#FFFFFF", service.numberConfigs.get(0).get("fontColor"));
        assertEquals("#2A67A6", service.numberConfigs.get(0).get("backgroundColor"));

        // Tags built while drag mode is on already get the drag flags: focusable off, touchable
        // on.
        start(command("setDragMode").putExtra("enabled", true));
        start(new Intent(app, FloatingNumberService.class).putExtra("numbers", new String[] {"5"}));
        assertEquals(NOT_FOCUSABLE, service.layoutParamsList.get(0).flags & (NOT_TOUCHABLE | NOT_FOCUSABLE));
    }

    @Test
    public void configsReplaceAllTagsAndABadEntryLeavesOnlyItsSlotEmpty() {
        // A tag at slot 4 exists first, so the test shows that configs replace all tags, not only
        // the slots they name.
        start(tag(4, "old"));
        Map<String, Object> good = new HashMap<>();
        good.put("number", "A1");
        good.put("x", 300.0);
        good.put("y", 50.0);
        good.put("fontColor", "#000000");
        // bad differs from good only by an unparseable colour. Only its slot 1 stays null while
        // slots 0 and 2 are built, which gives three windows: two tags and the capture view.
        Map<String, Object> bad = new HashMap<>(good);
        bad.put("fontColor", "not a colour");
        start(new Intent(app, FloatingNumberService.class).putExtra("configs", new Object[] {good, bad, good}));

        assertEquals(3, service.numberViews.size());
        assertNull(service.numberViews.get(1));
        assertEquals("A1", text(2));
        WindowManager.LayoutParams params = service.layoutParamsList.get(0);
        // The config's x is the tag's centre and its y is the top. For a tag 100 pixels wide, x
        // becomes 300 - 50 = 250.
        assertEquals(300 - params.width / 2, params.x);
        assertEquals(50, params.y);
        assertEquals(3, windows().size());

        // Configs applied in drag mode also give the tags the drag flags.
        start(command("setDragMode").putExtra("enabled", true));
        start(new Intent(app, FloatingNumberService.class).putExtra("configs", new Object[] {good}));
        assertEquals(NOT_FOCUSABLE, service.layoutParamsList.get(0).flags & (NOT_TOUCHABLE | NOT_FOCUSABLE));
    }

    @Test
    public void updatePositionCreatesAndUpdatesATagAroundItsCentre() {
        // Updating slot 1 creates it even though slot 0 is empty, and the same centring applies.
        // The two windows are slot 1 and the capture view.
        start(tag(1, "12"));
        WindowManager.LayoutParams params = service.layoutParamsList.get(1);
        assertEquals(400 - params.width / 2, params.x);
        assertEquals(100, params.y);
        assertEquals(2, windows().size());

        // Updating an existing tag changes its text and position on the same params object, and
        // isBlinking starts a blink animator. The next update without the flag stops that animator
        // and removes it.
        start(tag(1, "34").putExtra("isBlinking", true).putExtra("x", 200.0));
        assertEquals("34", text(1));
        assertEquals(200 - params.width / 2, params.x);
        assertNotNull(service.blinkAnimators.get(1));
        start(tag(1, "34"));
        assertNull(service.blinkAnimators.get(1));

        // An empty number still stores the slot's config but adds no window.
        start(tag(3, "").putExtra("x", 10.0));
        assertEquals(10.0, service.numberConfigs.get(3).get("x"));
        assertEquals(2, windows().size());
    }

    /**
     * Sets slot 0 to the given number with the given size mode and a custom width of 150, then
     * returns its window width in pixels.
     */
    int width(String number, String mode) {
        start(tag(0, number).putExtra("rackTagSizeMode", mode).putExtra("mainCustomWidth", 150));
        return service.layoutParamsList.get(0).width;
    }

    @Test
    public void tagWidthFollowsTheSizeMode() {
        // fixed ignores text length and proportional grows with it. custom uses the proportional
        // width with a floor of 150 dp in pixels (150 at density 1). A 200-digit number passes
        // that floor, so custom matches proportional.
        assertEquals(width("1", "fixed"), width("8888", "fixed"));
        assertTrue(width("1", "proportional") < width("8888", "proportional"));
        int minimum = (int) (150 * app.getResources().getDisplayMetrics().density);
        assertEquals(minimum, width("1", "custom"));
        String longNumber = "8".repeat(200);
        assertEquals(width(longNumber, "proportional"), width(longNumber, "custom"));
        assertTrue(width(longNumber, "custom") > minimum);
    }

    /**
     * Returns the badge text, taken from the container's second child, or null when the tag holds
     * only its number view.
     */
    String badge(int index) {
        FrameLayout container = service.numberViews.get(index);
        return container.getChildCount() > 1 ? ((TextView) container.getChildAt(1)).getText().toString() : null;
    }

    @Test
    public void callCountBadgeShowsCountsAboveOneUnlessModeIsNone() {
        // A count of 3 shows a badge, a count of 1 shows none, and mode "none" hides it. A later
        // update that omits the mode still shows none, so a mode once set stays in effect.
        start(tag(0, "1").putExtra("callCount", 3));
        assertEquals("3", badge(0));
        start(tag(0, "1").putExtra("callCount", 1));
        assertNull(badge(0));
        start(tag(0, "1").putExtra("callCount", 3).putExtra("callCountBadgeMode", "none"));
        assertNull(badge(0));
        start(tag(0, "1").putExtra("callCount", 3));
        assertNull(badge(0));
    }

    @Test
    public void setDragModeSwapsTouchAndFocusFlags() {
        start(tag(0, "1"));
        FrameLayout container = service.numberViews.get(0);
        // Drag mode clears not-touchable, sets not-focusable and puts a touch listener on each
        // tag's container. Turning it off restores the flags and removes the listener.
        start(command("setDragMode").putExtra("enabled", true));
        int flags = service.layoutParamsList.get(0).flags;
        assertEquals(NOT_FOCUSABLE, flags & (NOT_TOUCHABLE | NOT_FOCUSABLE));
        assertNotNull(shadowOf(container).getOnTouchListener());

        start(command("setDragMode").putExtra("enabled", false));
        flags = service.layoutParamsList.get(0).flags;
        assertEquals(NOT_TOUCHABLE, flags & (NOT_TOUCHABLE | NOT_FOCUSABLE));
        assertNull(shadowOf(container).getOnTouchListener());
    }

    /**
     * Sends one synthetic touch at (x, y) to the view and returns whether the view consumed it.
     */
    boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void draggingATagMovesItOnScreenAndReachesFlutter() {
        // MainActivity must exist so that the dropped position reaches the Flutter log.
        Robolectric.buildActivity(MainActivity.class).setup();
        start(tag(0, "1").putExtra("x", 60.0));
        start(tag(1, "2"));
        start(command("setDragMode").putExtra("enabled", true));
        View first = service.numberViews.get(0);
        View second = service.numberViews.get(1);
        WindowManager.LayoutParams params = service.layoutParamsList.get(0);
        int startX = params.x;

        // A down at (10, 10) on the first tag starts a drag, and a move sent to the other tag is
        // not consumed.
        assertTrue(touch(first, MotionEvent.ACTION_DOWN, 10, 10));
        assertFalse(touch(second, MotionEvent.ACTION_MOVE, 500, 500));
        // Moving by (50, 20) shifts the window by the same amount, so y goes from 100 to 120.
        assertTrue(touch(first, MotionEvent.ACTION_MOVE, 60, 30));
        assertEquals(startX + 50, params.x);
        assertEquals(120, params.y);
        // A huge move is clamped, to the screen width minus 200 on x and to 0 on y.
        assertTrue(touch(first, MotionEvent.ACTION_MOVE, 100000, -100000));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels - 200, params.x);
        assertEquals(0, params.y);
        // The first up ends the drag and is consumed; a second up, with no drag in progress, is
        // not.
        assertTrue(touch(first, MotionEvent.ACTION_UP, 0, 0));
        assertFalse(touch(first, MotionEvent.ACTION_UP, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the drop reports to Flutter, once, with the tag's centre: its left edge plus half
        // its width.
        assertEquals(Collections.singletonList(MainActivityTest.METHOD + "onDragPositionChanged {index=0, x="
                + (params.x + params.width / 2) + ", y=0}"), Logs.flutter());
    }

    @Test
    public void digitKeysOnTheOverlayReachFlutter() {
        Robolectric.buildActivity(MainActivity.class).setup();
        View capture = service.keyboardCaptureView;
        // A letter is not consumed. Numpad 5 is consumed and reaches Flutter as key 5 with key
        // code 149 and isNumber true.
        assertFalse(capture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(capture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_5)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(
                MainActivityTest.EVENT + "onKeyDown {key=5, keyCode=149, isNumber=true, isEnter=false}"),
                Logs.flutter());
    }

    @Test
    public void clearTrimAndRemoveEmptyTheirSlots() {
        // trimNumbers with activeCount 2 empties slot 2 and keeps slots 0 and 1. removeNumberAt 0
        // then empties that slot, leaving one tag window plus the capture view.
        start(new Intent(app, FloatingNumberService.class).putExtra("numbers", new String[] {"1", "2", "3"}));
        start(command("trimNumbers").putExtra("activeCount", 2));
        assertNull(service.numberViews.get(2));
        assertEquals("2", text(1));
        start(command("removeNumberAt").putExtra("index", 0));
        assertNull(service.numberViews.get(0));
        assertEquals(2, windows().size());

        // Removing index 5, past the three slots, grows the list to six instead of failing and
        // leaves existing tags untouched.
        start(command("removeNumberAt").putExtra("index", 5));
        assertEquals(6, service.numberViews.size());
        assertEquals("2", text(1));

        // clearAll drops every slot and every window except the keyboard capture view.
        start(command("clearAll"));
        assertTrue(service.numberViews.isEmpty());
        assertEquals(Collections.singletonList(service.keyboardCaptureView), windows());
    }
}
