/*
 * Runs the app's main activity as a transparent, edge-to-edge window and connects native events to
 * two FlutterMethodChannel objects. onCreate installs a process-wide crash handler once, then
 * creates the channels and clears the window background. It then registers two app-internal
 * receivers for drag-position and keyboard-input broadcasts, and acts on any open_config or
 * check_registration extra sent by the two receiver classes; onNewIntent does the same for later
 * launches. Digit and Enter key presses are taken from normal dispatch and forwarded as onKeyDown
 * calls on eventChannel. The kioskMode and lockTaskEnabled flags are reapplied on every onResume,
 * and further methods open the package installer and send arm and disarm broadcasts to a launcher
 * package.
 */
package com.garbetra.aliol;

import channel.FlutterMethodChannel;

import app.floating.overlay.KioskCrashHandler;
import app.floating.overlay.ActivityTaskRunnable;
import app.floating.overlay.InputBroadcastReceiver;
import overlay.CrashHandlerGuard;

import base.BaseActivity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowInsetsController;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import errors.ExceptionFormatter;

import pairs.KeyValue;

import maps.MapUtils;

import insets.InsetsHelper;

public final class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    /**
     * floatingServiceChannel backs methodChannel and kioskChannel backs eventChannel; both objects
     * are built in onCreate.
     */
    public final String permissionsChannel = "com.garbetra.aliol/permissions";
    public final String videoChannel = "com.garbetra.aliol/video";
    public final String floatingServiceChannel = "com.garbetra.aliol/floating_service";
    public final String updaterChannel = "com.garbetra.aliol/updater";
    public final String kioskChannel = "com.garbetra.aliol/kiosk";
    /**
     * Stays null until onCreate runs after super.onCreate, and both handle*Request methods defer
     * their work while it is null.
     */
    public FlutterMethodChannel methodChannel;
    public FlutterMethodChannel eventChannel;
    /**
     * Read by applyKioskWindowFlags on each onResume: true adds FLAG_KEEP_SCREEN_ON and false
     * clears it.
     */
    public boolean kioskMode = false;
    /**
     * Read by applyLockTaskIfNeeded, so a change normally takes effect at the next onResume unless
     * that method is called directly.
     */
    public boolean lockTaskEnabled = false;
    
    // Config open pending flag
    public boolean pendingOpenConfig = false;
    
    // Aliol registration check pending flag
    public boolean pendingRegistrationCheck = false;
    
    // 권한 요청 결과 처리용 상수
    public final int overlayRequestCode = 1002; // 오버레이 권한 요청
    public final int installRequestCode = 1004; // INSTALL_PACKAGES 권한 요청
    
    // 드래그 위치 변경 브로드캐스트 리시버
    public final InputBroadcastReceiver dragPositionReceiver = new InputBroadcastReceiver(this, 0);
    
    // 키보드 입력 브로드캐스트 리시버 (오버레이 윈도우에서 전달받은 키 입력용)
    public final InputBroadcastReceiver keyboardInputReceiver = new InputBroadcastReceiver(this, 1);

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // A null event is handed straight to the superclass.
        if (event == null) return super.dispatchKeyEvent(event);

        // Only key-down events are examined; the matching key-up events still go through the
        // superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            boolean isNumber = false;
            boolean isEnter = false;
            String key = null;

            // Top-row and numpad digits map to the same string, so KEYCODE_5 and KEYCODE_NUMPAD_5
            // both give "5"; both Enter keys give "enter", and any other key leaves both flags
            // false.
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_NUMPAD_0:
                    key = "0"; isNumber = true; break;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_NUMPAD_1:
                    key = "1"; isNumber = true; break;
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    key = "2"; isNumber = true; break;
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_NUMPAD_3:
                    key = "3"; isNumber = true; break;
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    key = "4"; isNumber = true; break;
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_NUMPAD_5:
                    key = "5"; isNumber = true; break;
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    key = "6"; isNumber = true; break;
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_NUMPAD_7:
                    key = "7"; isNumber = true; break;
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    key = "8"; isNumber = true; break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    key = "9"; isNumber = true; break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    isEnter = true; key = "enter"; break;
                default:
                    key = null; break;
            }

            // For a digit or Enter the method returns true even when eventChannel is null or the
            // call throws, so the views and superclass never see those key-downs.
            if (isNumber || isEnter) {
                Log.d(TAG, "⌨️ 키보드 입력 가로채기: " + key + " (keyCode: " + keyCode + ")");
                try {
                    if (eventChannel != null) {
                        // The map has four entries. For example, numpad 7 sends key "7", keyCode
                        // KEYCODE_NUMPAD_7, isNumber true and isEnter false, with null as the
                        // third argument.
                        eventChannel.invokeMethod("onKeyDown", MapUtils.of(
                                new KeyValue("key", key),
                                new KeyValue("keyCode", keyCode),
                                new KeyValue("isNumber", isNumber),
                                new KeyValue("isEnter", isEnter)
                        ), null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "키보드 이벤트 전달 실패: " + e.getMessage());
                }
                return true; // 소비
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // 기본 크래시 핸들러를 한 번만 설치
        synchronized (CrashHandlerGuard.class) {
            if (!CrashHandlerGuard.installed) {
                CrashHandlerGuard.installed = true;
                Context applicationContext = getApplicationContext();
                // The handler that was the default before this one is handed to KioskCrashHandler
                // together with the application context.
                Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new KioskCrashHandler(applicationContext, defaultHandler));
            }
        }

        // Because the handler is installed before super.onCreate, an uncaught exception thrown
        // during base-class setup already reaches it.
        super.onCreate(savedInstanceState);
        methodChannel = new FlutterMethodChannel(floatingServiceChannel);
        eventChannel = new FlutterMethodChannel(kioskChannel);

        Log.d(TAG, "MainActivity onCreate 호출됨");
        
        // Intent 정보 로그로 부팅 자동 시작 여부 확인
        Intent launchIntent = getIntent();
        // auto_start is set by BootReceiver on its service intent; here its value only picks which
        // log line is written.
        if (launchIntent.getBooleanExtra("auto_start", false)) {
            Log.d(TAG, "🚀 부팅 시 자동 시작으로 실행됨");
        } else {
            Log.d(TAG, "👤 사용자가 직접 실행함");
        }
        
        // Window를 완전히 투명하게 만들기
        try {
            // Any exception in this block is logged and onCreate carries on, but the window
            // settings after the failing call are then skipped.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // 상태 바 색상을 투명하게 설정
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // API 26 이상에서만 네비게이션 바 색상 설정
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
            }
            // NOT_TOUCH_MODAL passes touches outside this window to the windows behind it, and
            // LAYOUT_NO_LIMITS lets the window extend past the screen edges.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            
            // Android 11+ (API 30 이상)에서는 WindowInsetsController 사용
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    InsetsHelper.configureInsets(insetsController);
                }
            } else {
                // 하위 버전 호환성
                @SuppressWarnings("deprecation")
                int flags = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
            Log.d(TAG, "✅ Window를 완전히 투명하게 만들기 완료");
        } catch (Exception e) {
            Log.e(TAG, "Window 투명화 실패: " + e.getMessage());
            e.printStackTrace();
        }
        
       
        // 드래그 위치 변경 브로드캐스트 리시버 등록
        IntentFilter filter = new IntentFilter("com.garbetra.aliol.DRAG_POSITION_CHANGED");
        Log.d(TAG, "=== 브로드캐스트 리시버 등록 시작 ===");
        Log.d(TAG, "Android 버전: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "TIRAMISU 버전: " + Build.VERSION_CODES.TIRAMISU);
        Log.d(TAG, "필터 액션: com.garbetra.aliol.DRAG_POSITION_CHANGED");
        
        // Each branch registers through ContextCompat with RECEIVER_NOT_EXPORTED, so the receiver
        // is not exported to other apps on any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            // API 33+ 에서는 RECEIVER_NOT_EXPORTED 플래그로 앱 내부 브로드캐스트만 수신
            Log.d(TAG, "Android 13+ 버전 - RECEIVER_NOT_EXPORTED 플래그 사용");
            ContextCompat.registerReceiver(this, dragPositionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            Log.d(TAG, "Android 12+ 버전 - RECEIVER_NOT_EXPORTED 플래그 사용");
            ContextCompat.registerReceiver(this, dragPositionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            // API 31 미만에서도 앱 내부 브로드캐스트만 수신
            Log.d(TAG, "Android 11 이하 버전 - 앱 내부 전용 등록");
            ContextCompat.registerReceiver(this, dragPositionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        Log.d(TAG, "✅ 드래그 위치 변경 브로드캐스트 리시버 등록 완료");
        
        // 키보드 입력 브로드캐스트 리시버 등록
        IntentFilter keyboardFilter = new IntentFilter("com.garbetra.aliol.KEYBOARD_INPUT");
        // Uses the same version split and the same not-exported registration as the drag receiver
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+에서는 RECEIVER_NOT_EXPORTED 플래그로 앱 내부 브로드캐스트만 수신
            ContextCompat.registerReceiver(this, keyboardInputReceiver, keyboardFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.registerReceiver(this, keyboardInputReceiver, keyboardFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, keyboardInputReceiver, keyboardFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        Log.d(TAG, "✅ 키보드 입력 브로드캐스트 리시버 등록 완료");
        Log.d(TAG, "=== 브로드캐스트 리시버 등록 완료 ===");
        
        // Handle open_config intent
        Intent intent = getIntent();
        // The extra is removed before it is handled so this intent cannot trigger the request
        // again. The pending flag is set first because handleOpenConfigRequest returns at once
        // when the flag is false.
        if (intent != null && intent.getBooleanExtra("open_config", false)) {
            intent.removeExtra("open_config");
            pendingOpenConfig = true;
            handleOpenConfigRequest();
        }
        
        // Handle check_registration intent
        Intent regIntent = getIntent();
        if (regIntent != null && regIntent.getBooleanExtra("check_registration", false)) {
            regIntent.removeExtra("check_registration");
            pendingRegistrationCheck = true;
            handleRegistrationCheckRequest();
        }
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        
        // 브로드캐스트 리시버 해제
        try {
            // unregisterReceiver throws for a receiver that is not registered; the exception is
            // logged, and because both calls share one try the second call is then not made.
            unregisterReceiver(dragPositionReceiver);
            unregisterReceiver(keyboardInputReceiver);
        } catch (Exception e) {
            Log.e(TAG, "브로드캐스트 리시버 해제 실패: " + e.getMessage());
        }
    }
    
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // 새로운 Intent 설정
        setIntent(intent);
        
        // open_config intent 처리
        if (intent.getBooleanExtra("open_config", false)) {
            intent.removeExtra("open_config");
            pendingOpenConfig = true;
            handleOpenConfigRequest();
        }
        
        // check_registration intent 처리
        if (intent.getBooleanExtra("check_registration", false)) {
            intent.removeExtra("check_registration");
            pendingRegistrationCheck = true;
            handleRegistrationCheckRequest();
        }
    }
    
    public final void handleOpenConfigRequest() {
        // Returns early when no request is pending, so extra calls do nothing.
        if (!pendingOpenConfig) return;
        if (methodChannel == null) {
            // MethodChannel이 아직 초기화되지 않았으면 잠시 후 다시 시도
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityTaskRunnable(this, 4), 300);
            return;
        }
        // The flag is cleared before task code 6 is queued so a repeated call cannot queue it
        // twice; runOnUiThread runs the task at once when already on the UI thread.
        pendingOpenConfig = false;
        runOnUiThread(new ActivityTaskRunnable(this, 6));
    }
    
    public final void handleRegistrationCheckRequest() {
        // Mirrors handleOpenConfigRequest, with task code 3 for the 300 ms retry and code 5 for
        // the UI-thread work.
        if (!pendingRegistrationCheck) return;
        if (methodChannel == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityTaskRunnable(this, 3), 300);
            return;
        }
        pendingRegistrationCheck = false;
        runOnUiThread(new ActivityTaskRunnable(this, 5));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 키오스크 관련 윈도우 플래그와 잠금 작업 상태 재적용
        applyKioskWindowFlags();
        applyLockTaskIfNeeded();
    }

    public final void applyKioskWindowFlags() {
        try {
            if (kioskMode) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Log.e(TAG, "applyKioskWindowFlags: " + e.getMessage());
        }
    }

    public final void applyLockTaskIfNeeded() {
        try {
            // When enabled, startLockTask is skipped if ActivityManager reports a test harness,
            // and the method returns either way; an exception here also returns without calling
            // stopLockTask.
            if (lockTaskEnabled) {
                if (!ActivityManager.isRunningInTestHarness()) {
                    startLockTask();
                }
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "applyLockTaskIfNeeded: " + e.getMessage());
            return;
        }
        try {
            // Reached only when lockTaskEnabled is false; exceptions from stopLockTask are
            // ignored.
            stopLockTask();
        } catch (Exception ignore) {}
    }

    // ==================== APK 설치 기능 ====================

    public final void installApk(String apkPath) {
        try {
            File apkFile = new File(apkPath);
            // A missing file is only logged, and the method returns without showing an installer
            // screen.
            if (!apkFile.exists()) {
                Log.e(TAG, "❌ APK 파일이 존재하지 않음: " + apkPath);
                return;
            }

            Log.d(TAG, "📋 Step 2-3-1: APK URI 생성");

            Intent intent;
            // API 26 and above use ACTION_INSTALL_PACKAGE; older versions send ACTION_VIEW with
            // the package-archive MIME type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+ (Oreo): 최신 Intent 사용
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            } else {
                // Android 7.1 이하: 기존 VIEW Intent 사용
                intent = new Intent(Intent.ACTION_VIEW);
            }

            // FileProvider를 사용하여 URI 생성
            Uri apkUri;
            try {
                Log.d(TAG, "FileProvider 사용 시도");
                // The authority is the package name plus ".fileprovider", and getUriForFile throws
                // if no provider with that authority covers the file's path.
                apkUri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".fileprovider",
                        apkFile
                );
            } catch (Exception e) {
                Log.e(TAG, "❌ FileProvider 오류: " + e.getMessage());
                Log.e(TAG, "파일 경로: " + apkFile.getAbsolutePath());
                Log.e(TAG, "파일 존재: " + apkFile.exists());

                // FileProvider 실패 시 file:// URI 사용
                Log.d(TAG, "file:// URI로 대체");
                // If getUriForFile throws, the plain file URI from Uri.fromFile is used instead.
                apkUri = Uri.fromFile(apkFile);
            }
            Log.d(TAG, "생성된 URI: " + apkUri);

            Log.d(TAG, "📋 Step 2-3-2: 설치 Intent 생성");
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The read grant lets the installer open a content URI served by this app's provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Android 8.0+ 에서는 추가 설정
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This extra is added only on API 26 and above, together with
                // ACTION_INSTALL_PACKAGE.
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            }

            Log.d(TAG, "📋 Step 2-3-3: 설치 화면 실행");
            // startActivity only opens the installer screen; this method never learns whether the
            // install went ahead.
            startActivity(intent);

            Log.d(TAG, "✅ APK 설치 요청 완료 - 사용자가 설치를 확인하면 새 앱이 실행됩니다");
            Log.d(TAG, "═══════════════════════════════════");

        } catch (Exception e) {
            Log.e(TAG, "❌ APK 설치 중 오류");
            Log.e(TAG, "오류: " + e.getMessage());
            Log.e(TAG, "오류 스택: " + ExceptionFormatter.format(e));
        }
    }

    public final void sendArmInstallBroadcast() {
        try {
            // setPackage makes the broadcast explicit, so only the named launcher package receives
            // it; the reason extra is "aliol_install".
            Intent intent = new Intent("com.garbetra.alio.launcher.ACTION_ARM_INSTALL");
            intent.setPackage("com.garbetra.alio.launcher");
            intent.putExtra("reason", "aliol_install");
            sendBroadcast(intent);
            Log.d(TAG, "✅ Alio Launcher ARM broadcast sent");
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Alio Launcher ARM broadcast failed: " + e.getMessage());
        }
    }

    public final void sendDisarmInstallBroadcast() {
        try {
            // Same explicit broadcast to the launcher package with the disarm action and reason
            // "aliol_pre_install"; a failure is only logged.
            Intent intent = new Intent("com.garbetra.alio.launcher.ACTION_DISARM_INSTALL");
            intent.setPackage("com.garbetra.alio.launcher");
            intent.putExtra("reason", "aliol_pre_install");
            sendBroadcast(intent);
            Log.d(TAG, "✅ Alio Launcher DISARM broadcast sent");
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Alio Launcher DISARM broadcast failed: " + e.getMessage());
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 요청 코드에 따른 분기 처리
        if (requestCode == overlayRequestCode) {
            // 오버레이 권한 상태 조회 (결과는 사용하지 않음)
            Settings.canDrawOverlays(this);
        } else if (requestCode == installRequestCode) {
            // INSTALL_PACKAGES 권한 요청 결과 처리
            boolean isGranted = false;
            // Below API 26 there is no per-app install permission to check, so the grant is
            // treated as true; in both cases the result is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = getPackageManager();
                isGranted = pm.canRequestPackageInstalls();
            } else {
                isGranted = true;
            }
            
            Log.d(TAG, "=== INSTALL_PACKAGES_REQUEST_CODE 결과 (설정 복귀) ===");
            Log.d(TAG, "Result code: " + resultCode + ", canInstall: " + isGranted);
        }
    }

}
