/*
 * Launches MainActivity under Robolectric and checks its window setup, receivers and channels, and
 * what reaches Flutter. Messages to Flutter are read from the log, where METHOD marks
 * method-channel calls and EVENT marks event-channel events. Broadcast tests send to the app's own
 * package and idle the main looper, so receivers and posted work run before the log is read. Other
 * tests call the kiosk, install, arm and crash paths directly and inspect the intents, broadcasts
 * and process state that Robolectric records.
 */
package com.garbetra.aliol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import app.floating.overlay.ActivityTaskRunnable;
import app.floating.overlay.KioskCrashHandler;
import overlay.CrashHandlerGuard;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Log prefixes that name the channel a message went through; FloatingNumberServiceTest uses
     * them too.
     */
    static final String METHOD = "com.garbetra.aliol/floating_service ";
    static final String EVENT = "com.garbetra.aliol/kiosk ";

    final Application app = RuntimeEnvironment.getApplication();

    ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Starts the activity from the app's launcher intent and drives it through setup() to resumed
     * and visible.
     */
    MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchInstallsCrashHandlerOnceAndPreparesWindowReceiversAndChannels() {
        // A recognisable prior handler and a cleared guard show two things. The crash handler
        // wraps whatever handler was installed before, and the second launch does not wrap it
        // again, so defaultHandler is still previous rather than the first KioskCrashHandler.
        Thread.UncaughtExceptionHandler previous = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        CrashHandlerGuard.installed = false;
        MainActivity activity = launch();
        launch();
        KioskCrashHandler handler = (KioskCrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        assertSame(previous, handler.defaultHandler);

        // The window must carry all three layout flags and a transparent status bar, and its
        // system bars must return only on a swipe.
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        int edgeToEdge = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        assertEquals(edgeToEdge, attrs.flags & edgeToEdge);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());

        // Collects the first action of each registered receiver's filter; both the drag action and
        // the keyboard action must be among them.
        List<String> actions = shadowOf(app).getRegisteredReceivers().stream()
                .map(w -> w.getIntentFilter().getAction(0)).collect(Collectors.toList());
        assertTrue(actions.containsAll(Arrays.asList(
                "com.garbetra.aliol.DRAG_POSITION_CHANGED", "com.garbetra.aliol.KEYBOARD_INPUT")));
        // The method and event channels are opened on the names that the activity declares.
        assertEquals(activity.floatingServiceChannel, activity.methodChannel.name);
        assertEquals(activity.kioskChannel, activity.eventChannel.name);
    }

    @Test
    public void digitAndEnterKeyDownsReachFlutterAndOtherKeysGoToSuper() {
        MainActivity activity = launch();
        // Key downs for a digit and for Enter are consumed and sent with the key text, key code
        // and the number and enter flags. A letter down and any key up are not consumed and send
        // nothing.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_7)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals(Arrays.asList(
                EVENT + "onKeyDown {key=7, keyCode=151, isNumber=true, isEnter=false}",
                EVENT + "onKeyDown {key=enter, keyCode=66, isNumber=false, isEnter=true}"), Logs.flutter());

        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1)));
        assertEquals(2, Logs.flutter().size());
    }

    @Test
    public void dragBroadcastReachesFlutterUnlessItHasNoIndex() {
        launch();
        Intent drag = new Intent("com.garbetra.aliol.DRAG_POSITION_CHANGED").setPackage(app.getPackageName());
        // The first drag broadcast has no index and is dropped. The second is forwarded with its
        // index and coordinates.
        app.sendBroadcast(new Intent(drag).putExtra("x", 5));
        app.sendBroadcast(new Intent(drag).putExtra("index", 2).putExtra("x", 150).putExtra("y", 40));
        idle();
        assertEquals(Collections.singletonList(METHOD + "onDragPositionChanged {index=2, x=150, y=40}"),
                Logs.flutter());
    }

    @Test
    public void keyboardBroadcastReachesFlutter() {
        launch();
        // A keyboard broadcast is forwarded as the same onKeyDown event that a physical key
        // produces, with isEnter false when that extra is absent.
        app.sendBroadcast(new Intent("com.garbetra.aliol.KEYBOARD_INPUT").setPackage(app.getPackageName())
                .putExtra("key", "3").putExtra("keyCode", 10).putExtra("isNumber", true));
        idle();
        assertEquals(Collections.singletonList(EVENT + "onKeyDown {key=3, keyCode=10, isNumber=true, isEnter=false}"),
                Logs.flutter());
    }

    /** Sends the broadcast to the app and returns the activity intent that its receiver started. */
    Intent receiverLaunch(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
        // The receiver starts from outside an activity, so Android requires NEW_TASK on the intent
        // it launches.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    @Test
    public void openConfigBroadcastOpensTheDialogOnceOnCreateAndOnNewIntent() {
        Intent started = receiverLaunch("com.garbetra.aliol.ACTION_OPEN_ALIOL_CONFIG");
        // A copy of the started intent carries the open-config extras into onCreate, which calls
        // openConfigDialog once. Delivering the same intent again through onNewIntent calls it a
        // second time.
        ActivityController<MainActivity> controller = launch(new Intent(started));
        idle();
        assertEquals(Collections.singletonList(METHOD + "openConfigDialog null"), Logs.flutter());

        controller.newIntent(new Intent(started));
        idle();
        assertEquals(2, Logs.flutter().size());
    }

    @Test
    public void openConfigRetriesEvery300msUntilTheChannelExists() {
        // With the method channel removed, open_config keeps retrying every 300 ms, and 900 ms of
        // idle sends nothing. Once the channel is back, the next retry sends exactly one call and
        // then stops.
        MainActivity activity = launch();
        channel.FlutterMethodChannel methodChannel = activity.methodChannel;
        activity.methodChannel = null;
        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("open_config", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(Logs.flutter().isEmpty());

        activity.methodChannel = methodChannel;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(Collections.singletonList(METHOD + "openConfigDialog null"), Logs.flutter());
    }

    @Test
    public void registrationBroadcastChecksRegistration() {
        // Launching from the registration broadcast's intent makes the activity call
        // checkRegistration once.
        Intent started = receiverLaunch("com.garbetra.aliol.ACTION_CHECK_REGISTRATION");
        launch(started);
        idle();
        assertEquals(Collections.singletonList(METHOD + "checkRegistration null"), Logs.flutter());
    }

    @Test
    public void resumeAndTaskRunnablesApplyKioskState() {
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class));
        MainActivity activity = controller.get();
        // With kioskMode and lockTaskEnabled set, a pause and resume turn on keep-screen-on and
        // lock task mode.
        activity.kioskMode = true;
        activity.lockTaskEnabled = true;
        controller.pause().resume();
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(shadowOf(activity).isLockTask());

        activity.kioskMode = false;
        activity.lockTaskEnabled = false;
        // Kinds 0 and 1 re-apply the now-false flags, clearing keep-screen-on and leaving lock
        // task mode.
        new ActivityTaskRunnable(activity, 0).run();
        new ActivityTaskRunnable(activity, 1).run();
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertFalse(shadowOf(activity).isLockTask());

        // Kind 2 brings the activity forward by starting MainActivity with REORDER_TO_FRONT.
        new ActivityTaskRunnable(activity, 2).run();
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void installApkStartsThePackageInstallerThroughTheFileProvider() throws Exception {
        MainActivity activity = launch();
        File apk = new File(activity.getFilesDir(), "update.apk");
        // A missing file starts nothing. An existing file under filesDir is shared as a content
        // URI from the app's file provider, with the APK mime type and read permission granted.
        activity.installApk(new File(activity.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(apk.createNewFile());
        activity.installApk(apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(Uri.parse("content://com.garbetra.aliol.fileprovider/files/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void armAndDisarmBroadcastsGoToTheLauncherWithTheirReasons() {
        MainActivity activity = launch();
        // The arm and disarm broadcasts are the last two sent. Each is addressed to the launcher
        // package and carries its own reason extra.
        activity.sendArmInstallBroadcast();
        activity.sendDisarmInstallBroadcast();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent arm = sent.get(sent.size() - 2);
        Intent disarm = sent.get(sent.size() - 1);
        assertEquals("com.garbetra.alio.launcher.ACTION_ARM_INSTALL", arm.getAction());
        assertEquals("aliol_install", arm.getStringExtra("reason"));
        assertEquals("com.garbetra.alio.launcher.ACTION_DISARM_INSTALL", disarm.getAction());
        assertEquals("aliol_pre_install", disarm.getStringExtra("reason"));
        assertEquals("com.garbetra.alio.launcher", arm.getPackage());
        assertEquals("com.garbetra.alio.launcher", disarm.getPackage());
    }

    @Test
    public void installSourcesResultReadsThePermission() {
        MainActivity activity = launch();
        // Only the install request code's result is checked here; -1 in the logged line is
        // RESULT_OK.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.onActivityResult(activity.overlayRequestCode, Activity.RESULT_OK, null);
        activity.onActivityResult(activity.installRequestCode, Activity.RESULT_OK, null);
        assertTrue(Logs.of("MainActivity").contains("Result code: -1, canInstall: true"));
    }

    @Test
    public void crashHandlerRestartsWhenEnabledElseHandsOn() {
        Throwable[] handedOn = new Throwable[1];
        // Crash restart is off when the preference is unset, so the handler passes the throwable
        // to the wrapped handler and starts nothing.
        KioskCrashHandler handler = new KioskCrashHandler(app, (t, e) -> handedOn[0] = e);
        RuntimeException crash = new RuntimeException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn[0]);
        assertNull(shadowOf(app).getNextStartedActivity());

        handedOn[0] = null;
        // commit() writes synchronously, so the handler sees the flag at once. With restart
        // enabled, it starts MainActivity with CLEAR_TOP, kills its own process and does not hand
        // the throwable on.
        app.getSharedPreferences("alio_kiosk_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("crash_restart_enabled", true).commit();
        handler.uncaughtException(Thread.currentThread(), crash);
        assertNull(handedOn[0]);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
