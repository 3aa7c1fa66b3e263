/*
 * Groups notification-channel, foreground-service, audio-focus and receiver calls into static
 * one-line wrappers on an abstract class with no instances. The two channel IDs created here are
 * the ones the builders below, and ServiceTaskRunnable through them, post to.
 */
package app.floating.overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.garbetra.aliol.FloatingNumberService;
import com.garbetra.aliol.MainActivity;

/** Static wrappers around platform APIs introduced in API level 26. */
public abstract class NotificationHelper {
    /**
     * IMPORTANCE_HIGH allows heads-up and full-screen display. Like every
     * method here, it needs API 26, so callers must check the SDK first.
     */
    public static NotificationChannel createBootChannel() { return new NotificationChannel("boot_launch_channel", "부팅 자동 실행", NotificationManager.IMPORTANCE_HIGH); }
    public static void setBootChannelDescription(NotificationChannel ch) { ch.setDescription("부팅 직후 앱을 자동으로 띄우기 위한 알림"); }
    /**
     * Vibration, sound and badge settings only take effect if applied before the channel is
     * registered with NotificationManager. An app cannot change a channel's behaviour afterwards.
     */
    public static void disableVibration(NotificationChannel ch) { ch.enableVibration(false); }
    /**
     * Passing null for both the sound and the audio attributes leaves the channel silent.
     */
    public static void disableSound(NotificationChannel ch) { ch.setSound(null, null); }
    /**
     * A notification built against a channel ID is not shown unless a channel with that ID has
     * been registered.
     */
    public static Notification.Builder createBootNotificationBuilder(Context ctx) { return new Notification.Builder(ctx, "boot_launch_channel"); }
    public static Notification.Builder createFloatingNotificationBuilder(FloatingNumberService svc) { return new Notification.Builder(svc, "floating_number_service_channel"); }
    /**
     * IMPORTANCE_LOW keeps the ongoing service notification quiet.
     */
    public static NotificationChannel createFloatingNumberChannel() { return new NotificationChannel("floating_number_service_channel", "번호 표시 서비스", NotificationManager.IMPORTANCE_LOW); }
    /**
     * Returns null when no channel with the boot ID has been created yet.
     */
    public static NotificationChannel getBootChannel(NotificationManager nm) { return nm.getNotificationChannel("boot_launch_channel"); }
    public static AudioFocusRequest.Builder createAudioFocusBuilder(int gain) { return new AudioFocusRequest.Builder(gain); }
    public static AudioFocusRequest.Builder copyAudioFocusBuilder(AudioFocusRequest r) { return new AudioFocusRequest.Builder(r); }

    public static void hideChannelBadge(NotificationChannel ch) { ch.setShowBadge(false); }
    /**
     * A service started this way must call startForeground shortly after starting, or the system
     * treats it as failed.
     */
    public static void startForegroundServiceCompat(Context ctx, Intent intent) { ctx.startForegroundService(intent); }
    public static void abandonAudioFocus(AudioManager am, AudioFocusRequest req) { am.abandonAudioFocusRequest(req); }
    public static void registerReceiverCompat(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, such as the
        // package-targeted ones the overlay listeners send.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
