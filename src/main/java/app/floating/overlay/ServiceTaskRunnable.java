/*
 * Runs one of three service jobs chosen by kind: a repeating keyboard-refocus loop, bringing
 * MainActivity to the front, or removing a fallback notification. When the direct launch throws,
 * kind 1 posts a full-screen-intent notification with ID 9001. It then schedules a kind 2 instance
 * on mainHandler 5000 ms later, which cancels that same ID. Any kind other than 0 and 1 acts as
 * the cancel job.
 */
package app.floating.overlay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.garbetra.aliol.FloatingNumberService;
import com.garbetra.aliol.MainActivity;

public final class ServiceTaskRunnable implements Runnable {
    public final int kind;
    public final FloatingNumberService service;

    public ServiceTaskRunnable(FloatingNumberService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            service.requestKeyboardFocus("periodic");
            Handler h = service.mainHandler;
            if (h != null) {
                // The same instance re-posts itself, so refocusing repeats every 3000 ms. It stops
                // when mainHandler is null at run time or the pending post is removed from the
                // handler.
                h.postDelayed(this, 3000);
            }
            return;
        case 1:
            try {
                Intent intent = new Intent(service, MainActivity.class);
                // NEW_TASK is required to start an activity from a service context. CLEAR_TOP with
                // SINGLE_TOP lets an existing MainActivity receive the intent through onNewIntent.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("auto_start", true);
                service.startActivity(intent);
                Log.i("FloatingNumberService", "✅ 직접 startActivity 호출 완료 (BAL 통과 여부는 시스템 로그로 확인)");
            } catch (Exception e) {
                Log.e("FloatingNumberService", "❌ 직접 startActivity 실패: " + e.getMessage(), e);
                Log.w("FloatingNumberService", "직접 startActivity 실패 - Full-Screen-Intent 폴백 게시");
                // Direct launch failed: post a full-screen-intent notification that opens MainActivity.
                try {
                    Intent fallbackIntent = new Intent(service, MainActivity.class);
                    fallbackIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    fallbackIntent.putExtra("auto_start", true);
                    // FLAG_IMMUTABLE stops whoever fires the PendingIntent from changing it.
                    // UPDATE_CURRENT refreshes the extras of an existing one with the same request
                    // code 1001.
                    PendingIntent pendingIntent = PendingIntent.getActivity(service, 1001, fallbackIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and later, importance comes from the boot channel, which must
                        // already exist. Older versions get PRIORITY_MAX set on the notification
                        // below.
                        builder = NotificationHelper.createBootNotificationBuilder(service);
                    } else {
                        builder = new Notification.Builder(service);
                    }
                    builder.setContentTitle("알리오 시작 중")
                            .setContentText("부팅 자동 실행 진행 중입니다")
                            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(pendingIntent)
                            .setFullScreenIntent(pendingIntent, true).setAutoCancel(true);
                    builder.setCategory(Notification.CATEGORY_CALL);
                    // Public visibility shows the full notification content on the lock screen.
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        builder.setPriority(Notification.PRIORITY_MAX);
                    }
                    NotificationManager nm = service.getSystemService(NotificationManager.class);
                    if (nm != null) {
                        nm.notify(9001, builder.build());
                        Log.i("FloatingNumberService", "✅ Full-Screen-Intent 알림 게시 완료 (시스템이 MainActivity 기동)");
                    }
                    // The kind 2 job cancels notification 9001 after 5000 ms, so the fallback is
                    // removed whether or not it was tapped.
                    service.mainHandler.postDelayed(new ServiceTaskRunnable(service, 2), 5000);
                } catch (Exception fallbackError) {
                    Log.e("FloatingNumberService", "❌ Full-Screen-Intent 폴백 실패: " + fallbackError.getMessage(), fallbackError);
                }
            }
            return;
        default:
            try {
                NotificationManager nm = service.getSystemService(NotificationManager.class);
                if (nm != null) {
                    // Cancelling an ID that is not showing does nothing, and any failure here is
                    // ignored.
                    nm.cancel(9001);
                }
            } catch (Exception ignored) {
            }
            return;
        }
    }
}
