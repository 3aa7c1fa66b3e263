/*
 * Lets the user drag an overlay window and reports where it was dropped. Each listener is bound to
 * one window index, but drag state lives on the shared service. lastIndex ties a gesture to the
 * overlay that started it, so the other overlays ignore it. Each MOVE recomputes the origin from
 * the snapshot taken at DOWN plus the total finger travel.
 */
package app.floating.overlay;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.garbetra.aliol.FloatingNumberService;

/**
 * Drag touch handler for floating overlays.
 *
 * <p>DOWN starts the drag, MOVE moves the window, UP/CANCEL ends it and broadcasts
 * DRAG_POSITION_CHANGED (X = center = x + width/2).
 */
public final class DragTouchListener implements View.OnTouchListener {

    public final FloatingNumberService service;
    public final int index;

    public DragTouchListener(FloatingNumberService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // getAction() is not masked, so multi-pointer actions that carry a pointer index match no
        // branch and return false unconsumed.
        int action = event.getAction();
        // UP and CANCEL both fall through to the drag-end block.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action != MotionEvent.ACTION_MOVE) {
                    if (action != MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                } else {
                    if (!service.isDragging || service.lastIndex != index) {
                        return false;
                    }
                    // The delta is measured from the DOWN point, not the previous MOVE, so
                    // rounding does not add up. With origin (100, 400), DOWN at raw (150, 450) and
                    // MOVE at (180, 420), the new origin is (130, 370).
                    float deltaX = event.getRawX() - service.lastTouchX;
                    float deltaY = event.getRawY() - service.lastTouchY;
                    int newX = service.touchOffsetX + ((int) deltaX);
                    int newY = service.touchOffsetY + ((int) deltaY);
                    DisplayMetrics dm = service.getResources().getDisplayMetrics();
                    int screenWidth = dm.widthPixels;
                    int screenHeight = dm.heightPixels;
                    // X is held between 0 and screenWidth - 200, and Y between 0 and screenHeight
                    // - 100. On a 1080-pixel-wide screen a newX of 950 becomes 880, and a negative
                    // one becomes 0.
                    int clampedX = Math.max(0, Math.min(newX, screenWidth - 200));
                    int clampedY = Math.max(0, Math.min(newY, screenHeight - 100));
                    // If there are no layout params for this index, the window is not moved, but
                    // the event is still consumed.
                    if (index < service.layoutParamsList.size()) {
                        WindowManager.LayoutParams params = service.layoutParamsList.get(index);
                        params.x = clampedX;
                        params.y = clampedY;
                        service.windowManager.updateViewLayout(view, params);
                    }
                    Log.d("FloatingService", "드래그 중 - 새 위치: (" + clampedX + ", " + clampedY + ")");
                    return true;
                }
            }
            // An UP or CANCEL from a gesture this overlay did not start is left unconsumed and
            // changes no shared state.
            if (!service.isDragging || service.lastIndex != index) {
                return false;
            }
            service.isDragging = false;
            service.lastIndex = -1;
            view.setAlpha(1.0f);
            if (index < service.layoutParamsList.size()) {
                WindowManager.LayoutParams params = service.layoutParamsList.get(index);
                int leftX = params.x;
                int topY = params.y;
                try {
                    Log.d("FloatingService", "=== 드래그 완료 위치 변경 알림 시작 ===");
                    Log.d("FloatingService", "인덱스: " + index);
                    Log.d("FloatingService", "왼쪽 상단 X 좌표: " + leftX);
                    Log.d("FloatingService", "Y 좌표: " + topY);
                    if (index < service.layoutParamsList.size()) {
                        WindowManager.LayoutParams p = service.layoutParamsList.get(index);
                        int vw = p.width;
                        // The broadcast reports the horizontal centre: left 130 with width 300
                        // gives x = 280. The y value stays the top edge.
                        leftX = leftX + vw / 2;
                        Log.d("FloatingService", "뷰 너비: " + vw);
                        Log.d("FloatingService", "계산된 중앙 X 좌표: " + leftX);
                    }
                    Intent intent = new Intent("com.garbetra.aliol.DRAG_POSITION_CHANGED");
                    intent.setPackage(service.getPackageName());
                    intent.putExtra("index", index);
                    intent.putExtra("x", leftX);
                    intent.putExtra("y", topY);
                    Log.d("FloatingService", "브로드캐스트 전송 시작...");
                    service.sendBroadcast(intent);
                    Log.d("FloatingService", "✅ 브로드캐스트 전송 완료 (중앙 좌표: " + leftX + ", " + topY + ")");
                    Log.d("FloatingService", "=== 드래그 완료 위치 변경 알림 완료 ===");
                } catch (Exception e) {
                    Log.e("FloatingService", "❌ 위치 변경 알림 실패: " + e.getMessage());
                    Log.e("FloatingService", "오류 스택: " + e.toString());
                }
            }
            Log.d("FloatingService", "드래그 종료 - 위치 저장됨");
            return true;
        }
        // Returning true for DOWN is what makes the view deliver the following MOVE and UP events
        // to this listener.
        service.isDragging = true;
        service.lastIndex = index;
        service.lastTouchX = event.getRawX();
        service.lastTouchY = event.getRawY();
        if (index < service.layoutParamsList.size()) {
            // The window origin at DOWN is the base every MOVE adds its delta to. If the index has
            // no params, the offsets from the previous drag are reused.
            service.touchOffsetX = service.layoutParamsList.get(index).x;
            service.touchOffsetY = service.layoutParamsList.get(index).y;
        }
        view.setAlpha(0.7f);
        Log.d("FloatingService", "드래그 시작 - 인덱스: " + index);
        return true;
    }
}
