/*
 * Starts FloatingNumberService after boot-related or package-replaced broadcasts. onReceive
 * accepts only the five listed actions and holds a partial wake lock for at most ten seconds.
 * While it holds the lock, startFloatingService builds the service intent and starts it. A finally
 * block then releases the lock, even if the start path throws. startFloatingService is public and
 * static, so other code can start the service the same way: as a foreground service on API 26 and
 * above, and with startService below that.
 */
package com.garbetra.aliol;

import app.floating.overlay.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * 안드로이드 부팅 완료 시 플로팅 서비스를 자동으로 기동하기 위한 BroadcastReceiver
 * BOOT_COMPLETED, QUICKBOOT_POWERON 등의 시스템 이벤트를 수신
 */
public class BootReceiver extends BroadcastReceiver {
    
    private static final String TAG = "BootReceiver";
    
    // 부팅 완료 관련 액션들
    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    private static final String ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON";
    private static final String ACTION_REBOOT = "android.intent.action.REBOOT";
    private static final String ACTION_LOCKED_BOOT_COMPLETED = "android.intent.action.LOCKED_BOOT_COMPLETED";
    private static final String ACTION_MY_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches none of the constants below and so ends
        // at the early return with a warning.
        String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, "=== 부팅 완료 브로드캐스트 수신 ===");
        Log.i(TAG, "액션: " + action);
        Log.i(TAG, "패키지: " + context.getPackageName());
        Log.i(TAG, "Android SDK: " + Build.VERSION.SDK_INT);
        
        // 부팅 완료 이벤트인지 확인
        boolean shouldStartService = ACTION_BOOT_COMPLETED.equals(action) ||
                                   ACTION_QUICKBOOT_POWERON.equals(action) ||
                                   ACTION_REBOOT.equals(action) ||
                                   ACTION_LOCKED_BOOT_COMPLETED.equals(action) ||
                                   ACTION_MY_PACKAGE_REPLACED.equals(action);
        
        if (!shouldStartService) {
            Log.w(TAG, "알 수 없는 액션 - 무시: " + action);
            return;
        }
        
        // WakeLock으로 실행 시간 확보
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aliol:BootReceiverWakeLock");
                // Without reference counting, one release() frees the lock however many times it
                // was acquired, so the single release in the finally block is enough.
                wakeLock.setReferenceCounted(false);
                long timeout = 10000L; // 10초
                // The timeout limits the hold to 10000 ms even if the release below is never
                // reached.
                wakeLock.acquire(timeout);
                Log.i(TAG, "WakeLock 획득 (" + timeout + "ms)");
            }
        } catch (Exception e) {
            // A failure to get the lock is only logged; the service start below still runs without
            // a lock.
            Log.w(TAG, "WakeLock 획득 실패: " + e.getMessage());
        }
        
        try {
            // 부팅 후 자동 시작 서비스 실행
            startFloatingService(context);
        } finally {
            // WakeLock 해제
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception ignore) {}
            }
        }
        
        Log.i(TAG, "=== 부팅 자동 시작 처리 완료 ===");
    }
    
    /**
     * 플로팅 서비스 시작 (Android 버전별 포그라운드 처리)
     */
    public static void startFloatingService(Context context) {
        // Every exception is caught and logged here, so a failed start never reaches onReceive or
        // any other caller.
        try {
            Intent serviceIntent = new Intent(context, FloatingNumberService.class);
            // These two extras are the only data this path passes to the service; MainActivity
            // checks the same auto_start key on its own launch intent.
            serviceIntent.putExtra("action", "bootStart");
            serviceIntent.putExtra("auto_start", true);
            
            // From API 26 an app started in the background has to start its service as a
            // foreground service, so the compat helper is used there and plain startService is
            // used on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+ 에서는 Foreground Service로 시작
                NotificationHelper.startForegroundServiceCompat(context, serviceIntent);
                Log.i(TAG, "포그라운드 서비스 시작 요청 (bootStart)");
            } else {
                // Android 8.0 미만에서는 일반 Service로 시작
                context.startService(serviceIntent);
                Log.i(TAG, "서비스 시작 요청 (bootStart)");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "서비스 시작 실패: " + e.getMessage(), e);
        }
    }

}
