/*
 * Forwards app broadcasts to Flutter through the channels held by MainActivity, with each receiver
 * instance handling one kind of broadcast chosen by its type. Type 0 accepts drag-position
 * broadcasts, reads index, x and y, and invokes onDragPositionChanged on activity.methodChannel.
 * Any other type accepts keyboard-input broadcasts and invokes onKeyDown on activity.eventChannel.
 * Channels are read from the activity on every broadcast rather than captured at construction, so
 * a channel set later is still used, and exceptions from invoking are caught and logged.
 */
package app.floating.overlay;

import channel.FlutterMethodChannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garbetra.aliol.MainActivity;

import java.util.Map;
import java.util.Objects;

import errors.ExceptionFormatter;
import maps.MapUtils;
import pairs.KeyValue;

/**
 * 드래그 위치 변경 및 키보드 입력 브로드캐스트를 받아 MainActivity의 MethodChannel로 Flutter에 전달하는 BroadcastReceiver
 */
public final class InputBroadcastReceiver extends BroadcastReceiver {
    // 0: 드래그 위치 변경 처리, 그 외: 키보드 입력 처리
    public final int type;
    /**
     * Only its methodChannel and eventChannel are read, each null-checked on every call, so either
     * may be unset when a broadcast arrives.
     */
    public final MainActivity activity;

    /**
     * The type is fixed for the life of the instance, so handling both kinds of broadcast takes
     * two receivers, one built with 0 and one with any other value.
     */
    public InputBroadcastReceiver(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only 0 selects the drag path; any other value, such as 1 or -1, falls to the keyboard
        // path.
        switch (type) {
            case 0:
                Log.d("MainActivity", "=== 브로드캐스트 수신 시작 ===");
                Log.d("MainActivity", "Intent: " + intent);
                Log.d("MainActivity", "Action: " + (intent != null ? intent.getAction() : null));
                Log.d("MainActivity", "현재 시간: " + System.currentTimeMillis());

                // A null intent yields a null action here, which fails the comparison and reaches
                // the warning branch instead of throwing.
                if (Objects.equals(intent != null ? intent.getAction() : null, "com.garbetra.aliol.DRAG_POSITION_CHANGED")) {
                    // A missing index defaults to -1 and is then rejected, while missing
                    // coordinates default to 0 and are forwarded, e.g. index 2 with no x or y
                    // sends {index: 2, x: 0, y: 0}.
                    int index = intent.getIntExtra("index", -1);
                    int x = intent.getIntExtra("x", 0);
                    int y = intent.getIntExtra("y", 0);

                    Log.d("MainActivity", "브로드캐스트 데이터:");
                    Log.d("MainActivity", "  - 인덱스: " + index);
                    Log.d("MainActivity", "  - X 좌표: " + x);
                    Log.d("MainActivity", "  - Y 좌표: " + y);

                    if (index >= 0) {
                        Log.d("MainActivity", "Flutter로 위치 변경 알림 전달 시작...");
                        Log.d("MainActivity", "=== Flutter MethodChannel 호출 시작 ===");
                        Log.d("MainActivity", "전달할 데이터:");
                        Log.d("MainActivity", "  - 인덱스: " + index);
                        Log.d("MainActivity", "  - X 좌표: " + x);
                        Log.d("MainActivity", "  - Y 좌표: " + y);
                        Log.d("MainActivity", "flutterMethodChannel 상태: " + (activity.methodChannel != null));
                        try {
                            // The map keys repeat the extra names so Flutter sees the same field
                            // names the broadcaster used.
                            Map<String, Object> map = MapUtils.of(
                                    new KeyValue("index", index),
                                    new KeyValue("x", x),
                                    new KeyValue("y", y)
                            );
                            Log.d("MainActivity", "MethodChannel arguments: " + map);
                            Log.d("MainActivity", "MethodChannel 호출 중...");
                            FlutterMethodChannel channel = activity.methodChannel;
                            // With no method channel the call is skipped without error, and the
                            // logging after it still runs.
                            if (channel != null) {
                                channel.invokeMethod("onDragPositionChanged", map, null);
                            }
                            Log.d("MainActivity", "✅ MethodChannel 호출 성공");
                            Log.d("MainActivity", "=== Flutter MethodChannel 호출 완료 ===");
                        } catch (Exception e) {
                            Log.e("MainActivity", "❌ MethodChannel 호출 실패: " + e.getMessage());
                            Log.e("MainActivity", "오류 타입: " + e.getClass().getSimpleName());
                            Log.e("MainActivity", "오류 스택: " + ExceptionFormatter.format(e));
                        }
                        Log.d("MainActivity", "✅ Flutter로 위치 변경 알림 전달 완료");
                    } else {
                        Log.w("MainActivity", "❌ 잘못된 인덱스: " + index);
                    }
                } else {
                    Log.w("MainActivity",
                            "❌ 알 수 없는 액션: " + (intent != null ? intent.getAction() : null));
                }

                Log.d("MainActivity", "=== 브로드캐스트 수신 완료 ===");
                // Returning ends the drag case so control does not fall through into the keyboard
                // handling.
                return;

            default:
                // 키보드 입력 브로드캐스트 처리
                if (!Objects.equals(intent != null ? intent.getAction() : null, "com.garbetra.aliol.KEYBOARD_INPUT")) {
                    return;
                }

                // The key may be null when the extra is absent, and keyCode -1 and false flags are
                // forwarded unchanged as defaults.
                String key = intent.getStringExtra("key");
                int keyCode = intent.getIntExtra("keyCode", -1);
                boolean isNumber = intent.getBooleanExtra("isNumber", false);
                boolean isEnter = intent.getBooleanExtra("isEnter", false);

                Log.d("MainActivity",
                        "⌨️ [MainActivity] 키보드 입력 브로드캐스트 수신: " + key + " (keyCode: " + keyCode +
                                ", isNumber: " + isNumber + ", isEnter: " + isEnter + ")");

                // Flutter로 키보드 이벤트 전달
                try {
                    // Keyboard events go through eventChannel, not methodChannel, and are skipped
                    // when it is unset.
                    FlutterMethodChannel channel = activity.eventChannel;
                    if (channel != null) {
                        Map<String, Object> eventData = MapUtils.of(
                                new KeyValue("key", key),
                                new KeyValue("keyCode", keyCode),
                                new KeyValue("isNumber", isNumber),
                                new KeyValue("isEnter", isEnter)
                        );
                        // The event name onKeyDown is what the Flutter side must listen for on the
                        // event channel.
                        channel.invokeMethod("onKeyDown", eventData, null);
                    }
                    Log.d("MainActivity", "✅ Flutter로 키보드 이벤트 전달 완료");
                } catch (Exception e) {
                    Log.e("MainActivity", "❌ Flutter로 키보드 이벤트 전달 실패: " + e.getMessage());
                }
                break;
        }
    }
}
