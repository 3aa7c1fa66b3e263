/*
 * Shows a set of numbers as floating overlay windows, one per slot index, and runs as a foreground
 * service that reacts to intent extras delivered to onStartCommand. Each number is a bold TextView
 * inside a FrameLayout container that may also hold a small red call-count badge. The container,
 * its WindowManager.LayoutParams and a settings map sit at the same index in three parallel lists;
 * ensureCapacity pads them with nulls, and removeNumberAt and clearAll empty them. A full-screen
 * transparent overlay that ignores touches is added once to receive key events. The dragMode flag
 * decides whether number windows accept touches or let them pass through while staying focusable
 * for keys.
 */
package com.garbetra.aliol;

import compat.ForegroundCompat;

import app.floating.overlay.DragTouchListener;
import app.floating.overlay.KeyboardFocusListener;
import app.floating.overlay.KeyboardKeyListener;
import app.floating.overlay.NotificationHelper;
import app.floating.overlay.ServiceTaskRunnable;

import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Started-only service: onBind returns null, so all control arrives through onStartCommand extras
 * and the "action" string.
 */
public class FloatingNumberService extends Service {
    private static final String TAG = "FloatingService";
    /**
     * Every overlay add, update and remove goes through this manager; it is set in onCreate and
     * fetched again in onStartCommand if it is still null.
     */
    public WindowManager windowManager;
    /**
     * Slot index maps to a container whose child 0 is the number TextView and whose optional child
     * 1 is the badge; a slot holds null after padding or removal, so readers must null-check.
     */
    public ArrayList<FrameLayout> numberViews;
    /**
     * Parallel to numberViews: the same params object is changed in place and then handed to
     * updateViewLayout, so the stored entry always matches what the window last received.
     */
    public ArrayList<WindowManager.LayoutParams> layoutParamsList;
    /**
     * Keyed by slot index, not by view; startBlinkingAnimation stops the previous entry before
     * storing a new one, so each index holds at most one running animator.
     */
    public final HashMap<Integer, ObjectAnimator> blinkAnimators = new HashMap<>();
    /**
     * Bound to the main looper so delayed tasks (keyboard retry, boot task) run on the UI thread,
     * where window and view calls must happen.
     */
    public Handler mainHandler;
    /**
     * Stays null until the capture overlay is added; it is reset to null when addView fails, so a
     * later ensureKeyboardCapture call tries again instead of only refocusing.
     */
    public FrameLayout keyboardCaptureView;
    /**
     * One listener instance is shared by the capture overlay and every number TextView, so key
     * handling works whichever of these views holds focus.
     */
    public KeyboardKeyListener keyListener;
    /**
     * Posted 3000 ms after the capture overlay is added and removed first, so at most one copy is
     * pending; onDestroy removes it again.
     */
    public final ServiceTaskRunnable keyboardCaptureRetry = new ServiceTaskRunnable(this, 0);

    public int touchOffsetX, touchOffsetY;
    public float lastTouchX, lastTouchY;

    /**
     * Defaults for the plain "numbers" extra path only; the configs and updatePosition paths read
     * their own values from the intent.
     */
    public final int defaultFontSize = 24;
    public final int defaultTextColor = Color.WHITE;
    public final int defaultBackgroundColor = Color.parseColor("#2A67A6");
    public final int defaultBackgroundAlpha = 180;
    public final int defaultBorderRadius = 16;

    /**
     * Per-slot record of what was applied; the create paths box numeric values as Double, matching
     * the (Double) casts used when a map arrives through the configs extra.
     */
    public ArrayList<HashMap<String, Object>> numberConfigs = new ArrayList<>();
    /**
     * Replaced only by a non-empty callCountBadgeMode extra and read on each updateCallCountBadge
     * call, so a mode change affects a view at its next badge update.
     */
    public String badgeMode = "callCount"; // 콜 카운트 뱃지 표시 모드 ("none"이면 숨김)
    public boolean isDragging = false;

    /**
     * Returns null for a negative or out-of-range index, an empty slot, or a container whose first
     * child is not a TextView; callers use that null to skip work.
     */
    public final TextView getTextViewAt(int index) {
        if (index >= 0 && index < numberViews.size() && numberViews.get(index) != null) {
            FrameLayout container = numberViews.get(index);
            // Child 0 is the number because wrapWithBadge adds the TextView first and the badge is
            // always added after it.
            if (container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
                return (TextView) container.getChildAt(0);
            }
        }
        return null;
    }

    /**
     * Does nothing until the capture overlay exists; the focus result is only logged, and no retry
     * is triggered here.
     */
    public final void requestKeyboardFocus(String reason) {
        if (keyboardCaptureView == null) return;
        boolean ok = keyboardCaptureView.requestFocus();
        Log.d(TAG, "\u2328\ufe0f keyboardCapture requestFocus (" + reason + ")=" + ok);
    }

    /**
     * Safe to call repeatedly: the first successful call adds the overlay, and later calls only
     * ask it for focus again.
     */
    public final void ensureKeyboardCapture() {
        // onCreate assigns windowManager before calling this, so the guard only matters when the
        // manager could not be obtained.
        if (windowManager == null) return;
        if (keyboardCaptureView != null) {
            requestKeyboardFocus("ensure");
            return;
        }
        keyboardCaptureView = new FrameLayout(this);
        keyboardCaptureView.setBackgroundColor(Color.TRANSPARENT);
        // Both focus flags are needed so requestFocus can succeed without a touch first, and the
        // key listener then receives events.
        keyboardCaptureView.setFocusable(true);
        keyboardCaptureView.setFocusableInTouchMode(true);
        keyboardCaptureView.setOnKeyListener(keyListener);
        keyboardCaptureView.setOnFocusChangeListener(new KeyboardFocusListener(this));

        // Full-screen window with the overlay type on API 26+; FLAG_NOT_TOUCHABLE lets touches
        // pass to whatever is below, while the absence of FLAG_NOT_FOCUSABLE keeps it able to take
        // key focus.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );
        // Anchored at the top-left corner with zero offset, which together with MATCH_PARENT
        // covers the whole screen.
        p.gravity = Gravity.START | Gravity.TOP;
        p.x = 0;
        p.y = 0;
        // If addView throws, the failure is logged and the field is cleared, so a later
        // ensureKeyboardListener action or service creation makes a fresh attempt.
        try {
            windowManager.addView(keyboardCaptureView, p);
            Log.i(TAG, "\u2705 keyboardCapture overlay added");
            requestKeyboardFocus("added");
            // Removing before posting keeps a single pending retry even when this branch runs more
            // than once.
            mainHandler.removeCallbacks(keyboardCaptureRetry);
            mainHandler.postDelayed(keyboardCaptureRetry, 3000);
        } catch (Exception e) {
            Log.e(TAG, "\u274c keyboardCapture overlay failed: " + e.getMessage());
            keyboardCaptureView = null;
        }
    }

    /**
     * Stops any animator already stored for this index first, so two animators never fight over
     * the same view's alpha.
     */
    public final void startBlinkingAnimation(TextView textView, int index) {
        android.util.Log.d(TAG, "startBlinkingAnimation \ud638\ucd9c\ub428 - index: " + index);
        stopBlinkingAnimation(textView, index);

        // Alpha goes 0.3 to 1.0 in 500 ms and then reverses, so one full dim-bright cycle takes
        // 1000 ms and repeats until cancelled.
        ObjectAnimator blinkAnimator = ObjectAnimator.ofFloat(textView, "alpha", 0.3f, 1.0f);
        blinkAnimator.setDuration(500);
        blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        blinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        blinkAnimator.start();

        // Stored by index so stopBlinkingAnimation, removeNumberAt and clearAll can find and
        // cancel it later.
        blinkAnimators.put(index, blinkAnimator);
        android.util.Log.d(TAG, "\ube14\ub9c1\ud06c \uc560\ub2c8\uba54\uc774\uc158 \uc2dc\uc791 \uc644\ub8cc - index: " + index);
    }

    /**
     * Works whether or not an animator is stored; either way the view ends fully opaque.
     */
    public final void stopBlinkingAnimation(TextView textView, int index) {
        android.util.Log.d(TAG, "stopBlinkingAnimation \ud638\ucd9c\ub428 - index: " + index);

        ObjectAnimator animator = blinkAnimators.get(index);
        if (animator != null) {
            android.util.Log.d(TAG, "\uc560\ub2c8\uba54\uc774\uc158 \ucde8\uc18c \uc2dc\uc791 - index: " + index);
            // cancel stops the animator at its current alpha and removeAllListeners drops
            // callbacks; removing the map entry lets a later start store a new one.
            animator.cancel();
            animator.removeAllListeners();
            blinkAnimators.remove(index);
            android.util.Log.d(TAG, "\uc560\ub2c8\uba54\uc774\uc158 \ucde8\uc18c \uc644\ub8cc - index: " + index);
        } else {
            android.util.Log.d(TAG, "\uc800\uc7a5\ub41c \uc560\ub2c8\uba54\uc774\uc158 \uc5c6\uc74c - index: " + index);
        }
        
        // Needed because a cancelled ObjectAnimator leaves alpha wherever it stopped (for example
        // 0.42); resetting to 1.0 prevents a number from staying dimmed.
        textView.clearAnimation();
        textView.setAlpha(1.0f);
        android.util.Log.d(TAG, "\ube14\ub9c1\ud06c \uc560\ub2c8\uba54\uc774\uc158 \uc911\uc9c0 \uc644\ub8cc - index: " + index);
    }

    /**
     * The loop checks numberViews alone and appends one null to each list per pass; for example,
     * size 1 with index 3 appends three nulls, giving size 4 and a valid set(3, ...).
     */
    public final void ensureCapacity(int index) {
        while (numberViews.size() <= index) {
            numberViews.add(null);
            layoutParamsList.add(null);
            numberConfigs.add(null);
        }
    }

    /**
     * Converts with the screen density and truncates: at density 2.75, 4 dp gives 11.0, so 11 px,
     * and 6 dp gives 16.5, so 16 px.
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * 콜 카운트 뱃지: 번호 뷰 우상단에 작은 붉은 원으로 개수를 표시한다.
     * - 뱃지 모드가 "none"이거나 callCount <= 1이면 뱃지를 두지 않는다.
     * - callCount > 1이면 우상단에 개수를 표시하는 붉은 원을 둔다.
     */
    public final void updateCallCountBadge(FrameLayout container, int callCount, int fontSize) {
        // An existing badge is found only as child 1, the position wrapWithBadge and the creation
        // code below give it.
        TextView badge = null;
        if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
            badge = (TextView) container.getChildAt(1);
        }

        // 뱃지 모드가 none이면 뱃지를 제거한다.
        if ("none".equals(badgeMode)) {
            // Removing, not hiding, the badge means switching the mode back rebuilds a fresh badge
            // on the next update with a count above 1.
            if (badge != null) container.removeView(badge);
            return;
        }

        // A count of 1 or less (including 0 or negative) shows no badge, so a single call leaves
        // the number clean.
        if (callCount <= 1) {
            if (badge != null) container.removeView(badge);
            return;
        }

        // Built only once per container; later calls reuse it and only update text and size.
        if (badge == null) {
            badge = new TextView(this);
            badge.setTextColor(Color.WHITE);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor("#E53935"));
            badge.setBackground(bg);
            int pad = dpToPx(4);
            badge.setPadding(pad, pad, pad, pad);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchored top-right; the negative 6 dp top and right margins push it past the
            // container edge so it overlaps the corner.
            lp.gravity = Gravity.TOP | Gravity.END;
            int overlap = -dpToPx(6);
            lp.setMargins(0, overlap, overlap, 0);
            container.addView(badge, lp);
        }

        // Set on every call, so a reused badge always shows the latest count.
        badge.setText(String.valueOf(callCount));
        // Badge text scales at 35% of the number's font with a floor of 10 sp: fontSize 24 gives
        // 8.4, which rises to 10; fontSize 48 gives 16.8.
        float badgeFont = Math.max(10f, fontSize * 0.35f);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, badgeFont);
        // Equal minimum width and height make the oval background a circle for short counts: a
        // badge font of 16.8 truncates to 16, so the minimum becomes 18 dp; a font of 21 gives 21
        // dp.
        int minSize = dpToPx(Math.max(18, (int) badgeFont));
        badge.setMinWidth(minSize);
        badge.setMinHeight(minSize);
    }

    /**
     * 번호 뷰를 FrameLayout 컨테이너로 감싸 콜 카운트 뱃지를 붙일 수 있게 한다.
     */
    public final FrameLayout wrapWithBadge(TextView textView, int callCount, int fontSize) {
        // The TextView fills the container at child 0; the badge, when added, becomes child 1 and
        // is laid over it by the FrameLayout.
        FrameLayout container = new FrameLayout(this);
        container.addView(textView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        updateCallCountBadge(container, callCount, fontSize);
        return container;
    }

    /**
     * 랙 태그 너비를 계산합니다
     * @param text 숫자 텍스트
     * @param fontSize 폰트 크기
     * @param proportional true면 비례적 너비, false면 고정 너비
     * @param paddingLeft 왼쪽 패딩 (dp)
     * @param paddingRight 오른쪽 패딩 (dp)
     * @return 계산된 너비 (px)
     */
    public final int measureTextWidth(String text, int fontSize, boolean proportional, int paddingLeft, int paddingRight) {
        // In proportional mode the real text is measured (empty becomes "0", so text width is
        // never zero); otherwise "000" is measured, giving every tag the same width whatever its
        // digits.
        String measureText = proportional ? (text.isEmpty() ? "0" : text) : "000";
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size in sp and bold face match how the TextViews are styled, so the measured width
        // matches what is drawn.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, dm));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Rounded up so the window is never a fraction of a pixel narrower than the text.
        int textWidth = (int) Math.ceil(paint.measureText(measureText));
        // Left and right padding are converted as one dp sum: 30 + 30 = 60 dp at density 2 gives
        // 120 px; with text measuring 53.3 px (ceil 54), the total is 174 px.
        int padding = dpToPx(paddingLeft + paddingRight);
        int totalWidth = textWidth + padding;
        
        Log.d("FloatingNumberService", "텍스트: " + text + ", 측정텍스트: " + measureText + ", 폰트크기: " + fontSize + 
              ", 모드: " + (proportional ? "비례" : "고정") + ", 텍스트너비(px): " + textWidth + 
              ", 좌우패딩(px): " + padding + ", 최종너비(px): " + totalWidth);
        return totalWidth;
    }
    
    /**
     * 랙 태그 크기를 계산합니다
     * @param text 숫자 텍스트
     * @param fontSize 폰트 크기
     * @param rackTagSizeMode 랙 태그 크기 모드 ("custom", "fixed", "proportional")
     * @param customMainWidth 커스텀 메인 너비 (dp)
     * @param customMainHeight 커스텀 메인 높이 (dp)
     * @param customNormalWidth 커스텀 일반 너비 (dp)
     * @param customNormalHeight 커스텀 일반 높이 (dp)
     * @param index 인덱스 (0=메인, 1+=일반)
     * @param paddingLeft 왼쪽 패딩 (dp)
     * @param paddingRight 오른쪽 패딩 (dp)
     * @return 계산된 너비와 높이 (px)
     */
    public final int[] computeTagSize(String text, int fontSize, String rackTagSizeMode,
                                 int customMainWidth, int customMainHeight,
                                 int customNormalWidth, int customNormalHeight,
                                 int index, int paddingLeft, int paddingRight,
                                 int paddingTop, int paddingBottom) {
        // Proportional width and measured height are always computed first; the custom branch uses
        // them as lower bounds.
        int textWidth = measureTextWidth(text, fontSize, true, paddingLeft, paddingRight);
        int textHeight = measureTagHeight(fontSize, paddingTop, paddingBottom);
        
        int width, height;
        
        // Custom mode uses the main dimensions for index 0 and the normal ones for every other
        // index, converted from dp, and takes the larger of custom and text size, so custom values
        // can enlarge a tag but never clip its text. Example: 200×100 dp at density 2 gives
        // 400×200 px; against a text width of 174 px, the width is 400.
        if ("custom".equals(rackTagSizeMode)) {
            int customWidth, customHeight;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (index == 0) {
                customWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, customMainWidth, dm);
                customHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, customMainHeight, dm);
            } else {
                customWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, customNormalWidth, dm);
                customHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, customNormalHeight, dm);
            }
            width = Math.max(customWidth, textWidth);
            height = Math.max(customHeight, textHeight);
        } else if ("fixed".equals(rackTagSizeMode)) {
            width = measureTextWidth(text, fontSize, false, paddingLeft, paddingRight);
            height = measureTagHeight(fontSize, paddingTop, paddingBottom);
        } else {
            width = textWidth;
            height = measureTagHeight(fontSize, paddingTop, paddingBottom);
        }
        
        Log.d("FloatingNumberService", "크기 계산 - 인덱스: " + index + ", 모드: " + rackTagSizeMode + 
              ", 너비: " + width + ", 높이: " + height);
        return new int[]{width, height};
    }

    /**
     * 랙 태그 높이 측정 — Paint.FontMetrics 기반 텍스트 높이에 상하 패딩을 더한다.
     */
    public final int measureTagHeight(int fontSize, int paddingTop, int paddingBottom) {
        // Height comes from font ascent and descent, not from the text itself, so every number at
        // one font size gets the same height.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, dm));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // For example, at 48 px text size with ascent -44.5 and descent 11.7, the span is 56.2,
        // which rounds up to 57; 20 dp of top and bottom padding at density 2 adds 40 + 40, giving
        // 137 px.
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
        return textHeight + dpToPx(paddingTop) + dpToPx(paddingBottom);
    }
    
    /**
     * 설정값으로 새로운 플로팅 번호를 생성합니다
     * @param config 설정값 Map
     * @param index 배열 인덱스
     */
    public final void createFloatingNumberWithConfig(Map<String, Object> config, int index) {
        // Numeric config values must be Double; another boxed type throws ClassCastException,
        // which the configs loop in onStartCommand catches and logs for that entry alone.
        TextView textView = new TextView(this);
        // A missing number leaves the text empty, while sizing below measures "1" in that case, so
        // the window still gets a width.
        String number = (String) config.get("number");
        textView.setText(number);
        
        int fontSize = ((Double) config.getOrDefault("fontSize", 48.0)).intValue();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        
        String fontColor = (String) config.getOrDefault("fontColor", "#FFFFFF");
        textView.setTextColor(Color.parseColor(fontColor));
        
        textView.setTypeface(null, Typeface.BOLD);
        
        // Padding defaults are in dp and are converted here; the same raw dp values go to
        // computeTagSize so the window size includes them.
        int paddingLeft = ((Double) config.getOrDefault("paddingLeft", 30.0)).intValue();
        int paddingRight = ((Double) config.getOrDefault("paddingRight", 30.0)).intValue();
        int paddingTop = ((Double) config.getOrDefault("paddingTop", 20.0)).intValue();
        int paddingBottom = ((Double) config.getOrDefault("paddingBottom", 20.0)).intValue();
        textView.setPadding(dpToPx(paddingLeft), dpToPx(paddingTop), dpToPx(paddingRight), dpToPx(paddingBottom));
        
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        
        String backgroundColor = (String) config.getOrDefault("backgroundColor", "#0000FF");
        int backgroundAlpha = ((Double) config.getOrDefault("backgroundAlpha", 200.0)).intValue();
        int borderRadius = ((Double) config.getOrDefault("borderRadius", 12.0)).intValue();
        
        // Corner radius is capped at a quarter of the font size: fontSize 48 with radius 12 keeps
        // 12, while fontSize 24 drops it to 6. The value is passed to the drawable unconverted.
        float cornerRadius = Math.min(borderRadius, fontSize * 0.25f);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.parseColor(backgroundColor));
        border.setCornerRadius(cornerRadius);
        border.setAlpha(backgroundAlpha);
        textView.setBackground(border);

        // This 80 dp width is only the starting value; params.width and height are replaced by the
        // computed tag size before the window is added.
        int widthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

        // In drag mode FLAG_NOT_FOCUSABLE leaves the window touchable for dragging; otherwise
        // FLAG_NOT_TOUCHABLE lets touches through while the view can still take key focus.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                widthPx, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O 
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY 
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | (dragMode ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                PixelFormat.TRANSLUCENT);
        
        double x = (Double) config.getOrDefault("x", 0.0);
        double y = (Double) config.getOrDefault("y", 0.0);
        
        String text = (String) config.get("number");
        if (text == null) text = "1";
        // Always sized proportionally to the text, so the custom dimensions passed here have no
        // effect on the result.
        int[] sizes = computeTagSize(text, fontSize, "proportional", 
                                     200, 100, 200, 100,
                                     index, paddingLeft, paddingRight, paddingTop, paddingBottom);
        int computedWidth = sizes[0];
        int computedHeight = sizes[1];
        params.width = computedWidth;
        params.height = computedHeight;
        
        params.gravity = Gravity.START | Gravity.TOP;
        // The stored x is the tag's horizontal center: x = 500 with a computed width of 174 gives
        // a left edge of 500 - 87 = 413; y is used as the top edge.
        params.x = (int) x - (computedWidth / 2);
        params.y = (int) y;
        
        textView.setOnKeyListener(keyListener);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);

        int callCount = 1;
        // A count of 1 never produces a badge, so the container starts with the TextView only.
        FrameLayout container = wrapWithBadge(textView, callCount, fontSize);
        // The touch listener follows the current dragMode, matching the touch flag chosen above.
        if (dragMode) {
            container.setOnTouchListener(new DragTouchListener(this, index));
            Log.d(TAG, "createFloatingNumberWithConfig - 뷰 " + index + " 드래그 모드 활성화 - 터치 리스너 설정");
        } else {
            container.setOnTouchListener(null);
            Log.d(TAG, "createFloatingNumberWithConfig - 뷰 " + index + " 드래그 모드 비활성화 - 터치 리스너 없음");
        }
        
        // The window is added before the lists are touched, so a failed add leaves the slot as it
        // was (null after clearAll) and records nothing.
        try {
            windowManager.addView(container, params);
            
            ensureCapacity(index);
            numberViews.set(index, container);
            layoutParamsList.set(index, params);
            
            // A copy keeps the service's record apart from the caller's map, and x and y are
            // written back so defaults of 0.0 are stored explicitly.
            HashMap<String, Object> configCopy = new HashMap<>(config);
            configCopy.put("x", x);
            configCopy.put("y", y);
            
            numberConfigs.set(index, configCopy);
        } catch (Exception e) {
            Log.e(TAG, "뷰 추가 실패: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The fields are set up in dependency order: keyListener and mainHandler must exist before
        // ensureKeyboardCapture, which attaches the listener and posts the retry.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        numberViews = new ArrayList<>();
        layoutParamsList = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
        numberConfigs = new ArrayList<>();
        keyListener = new KeyboardKeyListener(this);
        ensureKeyboardCapture();
    }
    
    /**
     * Read whenever a number window is created or updated to pick the touch flag and listener;
     * only the setDragMode action changes it.
     */
    public boolean dragMode = false;
    public int lastIndex = -1;
    
    /**
     * Reset in onDestroy. It is set only on API 26 and above, so on older versions the else branch
     * runs on every start and does nothing.
     */
    public boolean foregroundStarted = false; // 포그라운드 서비스 중복 시작 방지

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Each shared field is checked so the handling below can assume it exists even if onCreate
        // did not set it.
        if (numberViews == null) numberViews = new ArrayList<>();
        if (layoutParamsList == null) layoutParamsList = new ArrayList<>();
        if (windowManager == null) windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());

        if (foregroundStarted) {
            // 이미 포그라운드 서비스가 시작됨 - 중복 startForeground() 호출 방지
            Log.d(TAG, "포그라운드 서비스가 이미 시작되어 있음 - 중복 호출 방지");
        } else {
            // On API 26+ the notification channel is registered and the service is promoted to the
            // foreground; API 34+ goes through ForegroundCompat, older versions call
            // startForeground with id 1.
            boolean willStartForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            if (willStartForeground) {
                NotificationChannel channel = NotificationHelper.createFloatingNumberChannel();
                NotificationHelper.hideChannelBadge(channel);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }

                Notification.Builder builder = NotificationHelper.createFloatingNotificationBuilder(this)
                        .setContentTitle("번호 표시 서비스")
                        .setContentText("번호가 화면에 표시되고 있습니다")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setOngoing(true);

                Notification notification = builder.build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ForegroundCompat.startForeground(this, notification);
                } else {
                    startForeground(1, notification);
                }
                foregroundStarted = true;
                Log.d(TAG, "포그라운드 서비스 시작 완료");
            }
        }
        
        // A sticky restart can deliver a null intent; then nothing is rebuilt and the service just
        // stays running.
        if (intent != null) {
            // Any "numbers" extra replaces every overlay: clearAll runs even for an empty array,
            // so sending an empty array clears the screen.
            String[] numbers = intent.getStringArrayExtra("numbers");
            if (numbers != null) {
                clearAll();
                
                if (numbers.length != 0) {
                    Log.d("FloatingNumberService", "업데이트할 번호 개수: " + numbers.length);
                    for (int i = 0; i < numbers.length; i++) {
                        Log.d("FloatingNumberService", "번호 " + i + ": " + numbers[i]);
                    }
                    
                    // Each number gets the default style and is placed at the top-left origin;
                    // users are expected to move or reposition it afterwards.
                    for (int index = 0; index < numbers.length; index++) {
                        String number = numbers[index];
                        TextView textView = new TextView(this);
                        textView.setText(number);

                        int fontSize = defaultFontSize;
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                        int fontColor = defaultTextColor;
                        textView.setTextColor(fontColor);
                        textView.setTypeface(null, Typeface.BOLD);

                        // Padding follows font size within bounds: fontSize 24 gives horizontal
                        // min(14.4, 30) = 14.4, raised to at least 10, then cast to 14 dp;
                        // vertical 9.6 becomes 9 dp.
                        int padH = (int) Math.max(Math.min(fontSize * 0.6f, 30), 10);
                        int padV = (int) Math.max(Math.min(fontSize * 0.4f, 20), 8);
                        int padWidth = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, padH, getResources().getDisplayMetrics());
                        int padHeight = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, padV, getResources().getDisplayMetrics());
                        textView.setPadding(padWidth, padHeight, padWidth, padHeight);

                        textView.setIncludeFontPadding(false);
                        textView.setGravity(Gravity.CENTER);

                        int backgroundColor = defaultBackgroundColor;
                        int backgroundAlpha = defaultBackgroundAlpha;
                        int borderRadius = defaultBorderRadius;

                        // With the defaults, min(16, 24 × 0.25) = 6, so the font-based cap decides
                        // the radius.
                        float cornerRadius = Math.min(borderRadius, fontSize * 0.25f);
                        GradientDrawable border = new GradientDrawable();
                        border.setColor(backgroundColor);
                        border.setCornerRadius(cornerRadius);
                        border.setAlpha(backgroundAlpha);
                        textView.setBackground(border);

                        int widthPx = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            widthPx, WindowManager.LayoutParams.WRAP_CONTENT,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O 
                                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY 
                                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | (dragMode ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                            PixelFormat.TRANSLUCENT);
                        params.gravity = Gravity.START | Gravity.TOP;
                        params.x = 0;
                        params.y = 0;
                        textView.setOnKeyListener(keyListener);
                        textView.setFocusable(true);
                        textView.setFocusableInTouchMode(true);

                        int callCount = 1;
                        FrameLayout container = wrapWithBadge(textView, callCount, fontSize);
                        // A drag listener is attached regardless of dragMode; when the window
                        // carries FLAG_NOT_TOUCHABLE it receives no touches, and setDragMode later
                        // re-sets listeners and flags together.
                        container.setOnTouchListener(new DragTouchListener(this, index));
                        
                        try {
                            // As in the config path, lists are filled only after the window is
                            // added successfully.
                            windowManager.addView(container, params);
                            
                            ensureCapacity(index);
                            numberViews.set(index, container);
                            layoutParamsList.set(index, params);
                            
                            HashMap<String, Object> config = new HashMap<>();
                            config.put("number", number);
                            config.put("x", (double) params.x);
                            config.put("y", (double) params.y);
                            config.put("fontSize", (double) fontSize);
                            
                            // Masking with 0xFFFFFF drops the alpha byte, so Color.WHITE is stored
                            // as "#FFFFFF", the same string form the config path parses.
                            config.put("fontColor", String.format("#%06X", 0xFFFFFF & fontColor));
                            
                            config.put("backgroundColor", String.format("#%06X", 0xFFFFFF & backgroundColor));
                            config.put("backgroundAlpha", (double) backgroundAlpha);
                            config.put("borderRadius", (double) borderRadius);
                            
                            numberConfigs.set(index, config);
                        } catch (Exception e) {
                            Log.e(TAG, "뷰 추가 실패: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            // If an intent carries both extras, this second clearAll removes the windows built
            // from "numbers", so the configs set is what remains.
            Object[] configs = (Object[]) intent.getSerializableExtra("configs");
            if (configs != null) {
                clearAll();
                
                if (configs.length != 0) {
                    Log.d("FloatingNumberService", "설정과 함께 업데이트할 번호 개수: " + configs.length);
                    
                    // Each entry is parsed and created on its own; a bad entry is logged and
                    // skipped while later ones are still built at their own indexes.
                    for (int index = 0; index < configs.length; index++) {
                        try {
                            Map<String, Object> config = (Map<String, Object>) configs[index];
                            createFloatingNumberWithConfig(config, index);
                        } catch (Exception e) {
                            Log.e("FloatingNumberService", "설정 파싱 오류: " + e.getMessage());
                        }
                    }
                }
            }
            
            // The action runs after any numbers or configs in the same intent, so it sees the
            // rebuilt views.
            String action = intent.getStringExtra("action");
            if ("start".equals(action)) {
                Log.d("FloatingNumberService", "서비스 시작 요청 수신 (부팅 시 자동 시작)");
            } else if ("bootStart".equals(action)) {
                // Creates the boot notification channel only when it does not exist yet, then
                // posts a task to the main handler 300 ms later; any exception is logged and the
                // service keeps running.
                Log.i("FloatingNumberService", "bootStart 액션 수신 - MainActivity 기동 위임");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager nm = getSystemService(NotificationManager.class);
                        if (nm != null && NotificationHelper.getBootChannel(nm) == null) {
                            NotificationChannel channel = NotificationHelper.createBootChannel();
                            NotificationHelper.setBootChannelDescription(channel);
                            NotificationHelper.hideChannelBadge(channel);
                            NotificationHelper.disableVibration(channel);
                            NotificationHelper.disableSound(channel);
                            nm.createNotificationChannel(channel);
                        }
                    }
                    mainHandler.postDelayed(new ServiceTaskRunnable(this, 1), 300);
                } catch (Exception e) {
                    Log.e("FloatingNumberService", "launchMainActivityFromService 예외: " + e.getMessage(), e);
                }
            } else if ("clearAll".equals(action)) {
                clearAll();
            } else if ("trimNumbers".equals(action)) {
                // Walks from the last slot down to activeCount, removing each one: size 5 with
                // activeCount 2 removes slots 4, 3 and 2. The default 0 removes all, and the lists
                // keep their length with null slots.
                int activeCount = intent.getIntExtra("activeCount", 0);
                if (numberViews != null) {
                    for (int index = numberViews.size() - 1; index >= activeCount; index--) {
                        removeNumberAt(index);
                    }
                }
            } else if ("removeNumberAt".equals(action)) {
                // Removes a single slot; without the extra, slot 0 is removed.
                int index = intent.getIntExtra("index", 0);
                removeNumberAt(index);
            } else if ("setDragMode".equals(action)) {
                // The new mode is saved before the views are checked, so windows created later use
                // it even when there is nothing to update now.
                boolean enableDrag = intent.getBooleanExtra("enabled", false);
                try {
                    Log.d(TAG, "드래그 모드 설정: " + (enableDrag ? "활성화" : "비활성화"));

                    dragMode = enableDrag;

                    if (numberViews == null || layoutParamsList == null || windowManager == null) {
                        Log.w(TAG, "뷰가 초기화되지 않음 - 드래그 모드 설정 생략");
                        return START_STICKY;
                    }

                    // Flags are rebuilt from scratch rather than toggled, so exactly one of
                    // NOT_FOCUSABLE or NOT_TOUCHABLE ends up set on each window.
                    int baseFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

                    if (enableDrag) {
                        Log.d(TAG, "터치 가능 모드로 변경");
                        baseFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    } else {
                        Log.d(TAG, "키보드 이벤트 모드로 변경");
                        baseFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    }

                    // Bounded by both lists so a length mismatch cannot cause an index error; null
                    // slots are skipped.
                    for (int i = 0; i < numberViews.size() && i < layoutParamsList.size(); i++) {
                        FrameLayout container = numberViews.get(i);
                        TextView textView = getTextViewAt(i);
                        WindowManager.LayoutParams params = layoutParamsList.get(i);

                        if (container != null && params != null) {
                            params.flags = baseFlags;

                            if (enableDrag) {
                                container.setOnTouchListener(new DragTouchListener(this, i));
                                Log.d(TAG, "뷰 " + i + " 터치 리스너 재설정");
                            } else {
                                container.setOnTouchListener(null);
                                Log.d(TAG, "뷰 " + i + " 터치 리스너 제거");
                            }

                            // Key listener and focusability are applied again in both modes, so
                            // keyboard input keeps working after a switch.
                            if (textView != null) {
                                textView.setOnKeyListener(keyListener);
                                textView.setFocusable(true);
                                textView.setFocusableInTouchMode(true);
                            }

                            // Each window is updated in its own try, so one failing window does
                            // not stop the rest from switching mode.
                            try {
                                windowManager.updateViewLayout(container, params);
                                Log.d(TAG, "뷰 " + i + " 플래그 업데이트 완료");
                            } catch (Exception e) {
                                Log.e(TAG, "뷰 " + i + " 플래그 업데이트 실패: " + e.getMessage());
                            }
                        }
                    }
                    Log.d(TAG, "✅ 드래그 모드 설정 완료: " + (enableDrag ? "활성화" : "비활성화"));
                    
                } catch (Exception e) {
                    Log.e(TAG, "❌ 드래그 모드 설정 실패: " + e.getMessage());
                    e.printStackTrace();
                }
            } else if ("updatePosition".equals(action)) {
                // Carries the full style and position for one slot; each field falls back to its
                // default when the extra is missing.
                int index = intent.getIntExtra("index", 0);
                String number = intent.getStringExtra("number");
                double x = intent.getDoubleExtra("x", 0.0);
                double y = intent.getDoubleExtra("y", 0.0);
                int fontSize = intent.getIntExtra("fontSize", 48);
                String fontColor = intent.getStringExtra("fontColor");
                String backgroundColor = intent.getStringExtra("backgroundColor");
                int backgroundAlpha = intent.getIntExtra("backgroundAlpha", 200);
                int borderRadius = intent.getIntExtra("borderRadius", 12);
                boolean isBlinking = intent.getBooleanExtra("isBlinking", false);
                int paddingLeft = intent.getIntExtra("paddingLeft", 30);
                int paddingRight = intent.getIntExtra("paddingRight", 30);
                int paddingTop = intent.getIntExtra("paddingTop", 20);
                int paddingBottom = intent.getIntExtra("paddingBottom", 20);
                String rackTagSizeMode = intent.getStringExtra("rackTagSizeMode");
                // Without the mode string, the boolean picks between "proportional" and "fixed",
                // so "custom" can only be chosen through the string extra.
                if (rackTagSizeMode == null) { boolean rackTagSizeProportional = intent.getBooleanExtra("rackTagSizeProportional", false); rackTagSizeMode = rackTagSizeProportional ? "proportional" : "fixed"; }
                int mainCustomWidth = intent.getIntExtra("mainCustomWidth", 200);
                int mainCustomHeight = intent.getIntExtra("mainCustomHeight", 100);
                int customNormalWidth = intent.getIntExtra("normalCustomWidth", 200);
                int customNormalHeight = intent.getIntExtra("normalCustomHeight", 100);
                int callCount = intent.getIntExtra("callCount", 1);
                // An empty or missing badge mode keeps the previous one, so the mode persists
                // across updates that do not send it.
                String incomingBadgeMode = intent.getStringExtra("callCountBadgeMode");
                if (incomingBadgeMode != null && !incomingBadgeMode.isEmpty()) {
                    badgeMode = incomingBadgeMode;
                }
                
                // An empty number only records the settings for that index; no window is created,
                // changed or removed, so a view already at that slot keeps showing its old
                // content.
                if (number == null || number.isEmpty()) {
                    Log.d(TAG, "빈 번호 - 설정값만 저장: index=" + index);
                    
                    HashMap<String, Object> config = new HashMap<>();
                    config.put("index", index);
                    config.put("number", "");
                    config.put("x", x);
                    config.put("y", y);
                    config.put("fontSize", fontSize);
                    config.put("fontColor", fontColor);
                    config.put("backgroundColor", backgroundColor);
                    config.put("backgroundAlpha", backgroundAlpha);
                    config.put("borderRadius", borderRadius);
                    config.put("paddingLeft", paddingLeft);
                    config.put("paddingRight", paddingRight);
                    config.put("paddingTop", paddingTop);
                    config.put("paddingBottom", paddingBottom);
                    config.put("rackTagSizeMode", rackTagSizeMode);
                    config.put("mainCustomWidth", mainCustomWidth);
                    config.put("mainCustomHeight", mainCustomHeight);
                    config.put("normalCustomWidth", customNormalWidth);
                    config.put("normalCustomHeight", customNormalHeight);
                    
                    // Only numberConfigs is padded here, since no view or params are stored in
                    // this branch.
                    while (numberConfigs.size() <= index) {
                        numberConfigs.add(null);
                    }
                    numberConfigs.set(index, config);
                    
                    Log.d(TAG, "✅ 설정값 저장 완료: index=" + index + ", x=" + x + ", y=" + y);
                    return START_STICKY;
                }
                
                // Size is computed once before the branch, so the update and create paths size the
                // same inputs the same way.
                int[] sizes = computeTagSize(number, fontSize, rackTagSizeMode, 
                                             mainCustomWidth, mainCustomHeight, 
                                             customNormalWidth, customNormalHeight, 
                                             index, paddingLeft, paddingRight, 
                                             paddingTop, paddingBottom);
                int computedWidth = sizes[0];
                int computedHeight = sizes[1];
                
                // An existing view at this slot is restyled in place; otherwise a new window is
                // built and added.
                if (index < numberViews.size() && numberViews.get(index) != null) {
                    FrameLayout container = numberViews.get(index);
                    TextView textView = getTextViewAt(index);
                    WindowManager.LayoutParams params = layoutParamsList.get(index);

                    // A slot whose container has no TextView at child 0 is left unchanged.
                    if (textView == null) return START_STICKY;
                    
                    // Kept only so the log can report a width change.
                    int originalWidth = params.width;

                    textView.setText(number);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTextColor(Color.parseColor(fontColor));
                    
                    int paddingLeftPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, paddingLeft, getResources().getDisplayMetrics());
                    int paddingTopPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, paddingTop, getResources().getDisplayMetrics());
                    int paddingRightPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, paddingRight, getResources().getDisplayMetrics());
                    int paddingBottomPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, paddingBottom, getResources().getDisplayMetrics());
                    textView.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
                    textView.setIncludeFontPadding(false);
                    
                    // The same quarter-of-font cap on corner radius as at creation.
                    float cornerRadius = Math.min(borderRadius, fontSize * 0.25f);
                    GradientDrawable border = new GradientDrawable();
                    border.setColor(Color.parseColor(backgroundColor));
                    border.setCornerRadius(cornerRadius);
                    border.setAlpha(backgroundAlpha);
                    textView.setBackground(border);
                    
                    params.width = computedWidth;
                    // Keeps WRAP_CONTENT if the size ever carries that marker; otherwise the
                    // measured pixel height is used.
                    if (computedHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        params.height = computedHeight;
                    } else {
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    
                    // Rebuilt from the current dragMode, so a window changed here also picks up a
                    // mode switch made since it was created.
                    int baseFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                    if (dragMode) {
                        baseFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    } else {
                        baseFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    }
                    params.flags = baseFlags;
                    
                    // The tag is re-centered on x at its new width: x = 300 and a width that grows
                    // from 174 to 220 moves the left edge from 213 to 190, keeping the center
                    // fixed.
                    params.x = (int) x - (computedWidth / 2);
                    params.y = (int) y;

                    if (originalWidth != computedWidth) {
                        Log.d(TAG, "너비 변경: " + originalWidth + " -> " + computedWidth);
                        Log.d(TAG, "중앙 유지: 중앙X=" + (int)x + ", 새 왼쪽상단X=" + params.x);
                    }

                    android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
                    android.util.Log.d(TAG, "실제 화면 크기: " + dm.widthPixels + "x" + dm.heightPixels);
                    android.util.Log.d(TAG, "저장된 중앙 좌표: (" + x + ", " + y + ")");
                    android.util.Log.d(TAG, "계산된 왼쪽 상단 좌표: (" + params.x + ", " + params.y + ")");
                    
                    // Each update sets blinking on or off; stopping also restores full alpha.
                    if (isBlinking) {
                        startBlinkingAnimation(textView, index);
                    } else {
                        stopBlinkingAnimation(textView, index);
                    }

                    // The badge is re-evaluated with the current badgeMode and count, so it can
                    // appear, change or disappear on any update.
                    updateCallCountBadge(container, callCount, fontSize);

                    if (dragMode) {
                        container.setOnTouchListener(new DragTouchListener(this, index));
                        Log.d(TAG, "뷰 " + index + " 드래그 모드 활성화 - 터치 리스너 재설정");
                    } else {
                        container.setOnTouchListener(null);
                        Log.d(TAG, "뷰 " + index + " 드래그 모드 비활성화 - 터치 리스너 제거");
                    }
                    
                    textView.setOnKeyListener(keyListener);
                    textView.setFocusable(true);
                    textView.setFocusableInTouchMode(true);

                    // Must come after all params changes, because the window only takes on the new
                    // size, position and flags when updateViewLayout is called.
                    windowManager.updateViewLayout(container, params);
                } else {
                    // The new-view branch also handles an index beyond the lists' end, and
                    // ensureCapacity pads the lists before it is set.
                    TextView newTextView = new TextView(this);
                    newTextView.setText(number);
                    newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    newTextView.setTextColor(Color.parseColor(fontColor));
                    newTextView.setTypeface(null, Typeface.BOLD);
                    
                    int paddingLeftPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, paddingLeft, getResources().getDisplayMetrics());
                    int paddingTopPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, paddingTop, getResources().getDisplayMetrics());
                    int paddingRightPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, paddingRight, getResources().getDisplayMetrics());
                    int paddingBottomPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, paddingBottom, getResources().getDisplayMetrics());
                    newTextView.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
                    newTextView.setIncludeFontPadding(false);
                    newTextView.setGravity(Gravity.CENTER);
                    newTextView.setSingleLine(true);
                    newTextView.setMaxLines(1);
                    
                    float cornerRadius = Math.min(borderRadius, fontSize * 0.25f);
                    GradientDrawable border = new GradientDrawable();
                    border.setColor(Color.parseColor(backgroundColor));
                    border.setCornerRadius(cornerRadius);
                    border.setAlpha(backgroundAlpha);
                    newTextView.setBackground(border);
                    
                    int baseFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | (dragMode ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        computedWidth,
                        computedHeight != ViewGroup.LayoutParams.WRAP_CONTENT ? computedHeight : WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O 
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY 
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        baseFlags,
                        PixelFormat.TRANSLUCENT);
                    
                    params.gravity = Gravity.START | Gravity.TOP;
                    params.x = (int) x - (computedWidth / 2);
                    params.y = (int) y;

                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    Log.d(TAG, "새 TextView 생성 - 실제 화면 크기: " + dm.widthPixels + "x" + dm.heightPixels);
                    Log.d(TAG, "새 TextView 생성 - 저장된 중앙 좌표: (" + x + ", " + y + ")");
                    Log.d(TAG, "새 TextView 생성 - 계산된 왼쪽 상단 좌표: (" + params.x + ", " + params.y + "), 너비: " + computedWidth);
                    
                    // Only starting is needed, since a fresh view has no stored animator to stop.
                    if (isBlinking) {
                        startBlinkingAnimation(newTextView, index);
                    }

                    newTextView.setOnKeyListener(keyListener);
                    newTextView.setFocusable(true);
                    newTextView.setFocusableInTouchMode(true);

                    // The container is built with the real call count, so a count above 1 shows
                    // its badge right away.
                    FrameLayout newContainer = wrapWithBadge(newTextView, callCount, fontSize);
                    if (dragMode) {
                        newContainer.setOnTouchListener(new DragTouchListener(this, index));
                        Log.d(TAG, "새 뷰 " + index + " 드래그 모드 활성화 - 터치 리스너 설정");
                    } else {
                        newContainer.setOnTouchListener(null);
                        Log.d(TAG, "새 뷰 " + index + " 드래그 모드 비활성화 - 터치 리스너 없음");
                    }

                    // As elsewhere, the slot is recorded only after addView succeeds.
                    try {
                        windowManager.addView(newContainer, params);
                        ensureCapacity(index);
                        numberViews.set(index, newContainer);
                        layoutParamsList.set(index, params);

                        // This record holds position and colors but not padding or size-mode keys,
                        // unlike the one stored for an empty number.
                        HashMap<String, Object> config = new HashMap<>();
                        config.put("number", number);
                        config.put("x", x);
                        config.put("y", y);
                        config.put("fontSize", (double) fontSize);
                        config.put("fontColor", fontColor);
                        config.put("backgroundColor", backgroundColor);
                        config.put("backgroundAlpha", (double) backgroundAlpha);
                        config.put("borderRadius", (double) borderRadius);
                        numberConfigs.set(index, config);

                        Log.d("FloatingNumberService", "번호 " + index + " 위치 업데이트: 중앙(" + x + ", " + y + "), 왼쪽상단(" + params.x + ", " + params.y + ")");
                    } catch (Exception e) {
                        Log.e(TAG, "뷰 추가 실패: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else if ("ensureKeyboardListener".equals(action)) {
                ensureKeyboardCapture();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // delivered then may be null.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The pending retry is removed first so it cannot run against a capture view that is being
        // torn down.
        mainHandler.removeCallbacks(keyboardCaptureRetry);
        if (windowManager != null && keyboardCaptureView != null) {
            try {
                windowManager.removeView(keyboardCaptureView);
            } catch (Exception e) {
                Log.w(TAG, "keyboardCapture remove: " + e.getMessage());
            }
        }
        // Cleared even if removal threw, so a new service instance's ensureKeyboardCapture starts
        // from scratch.
        keyboardCaptureView = null;
        // Removes every number window and empties the three lists and the animator map.
        clearAll();
        foregroundStarted = false;
        Log.d(TAG, "서비스 종료됨");
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Only logs; the service is left running when the app's task is swiped away.
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved 호출됨 - 서비스 유지");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returns null, so binding is refused and the service works only through started intents.
        return null;
    }

    public final void clearAll() {
        // Every animator is cancelled and the map emptied first, so the stopBlinkingAnimation
        // calls below find no entry and only reset alpha.
        for (Map.Entry<Integer, ObjectAnimator> entry : blinkAnimators.entrySet()) {
            ObjectAnimator animator = entry.getValue();
            if (animator != null) {
                animator.cancel();
                animator.removeAllListeners();
            }
        }
        blinkAnimators.clear();
        
        for (int i = 0; i < numberViews.size(); i++) {
            FrameLayout view = numberViews.get(i);
            if (view != null) {
                try {
                    TextView textView = getTextViewAt(i);
                    if (textView != null) {
                        stopBlinkingAnimation(textView, i);
                    }
                    // A view attached through WindowManager has a non-null parent, so only windows
                    // that are still attached are removed, and views that failed to add are
                    // skipped.
                    if (view.getParent() != null) {
                        windowManager.removeView(view);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "뷰 제거 실패: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // The lists are emptied rather than nulled, so the next create path starts filling from
        // index 0.
        numberViews.clear();
        layoutParamsList.clear();
        numberConfigs.clear();
        
        if (numberViews.size() > 0) {
            numberViews.get(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Frees one slot without shifting others, so every other number keeps its index.
     */
    public final void removeNumberAt(int index) {
        android.util.Log.d(TAG, "removeNumberAt 호출됨 - index: " + index);
        
        // A negative index is rejected; an index beyond the end is padded below, so no bounds
        // error is thrown.
        if (numberViews == null || index < 0) {
            android.util.Log.w(TAG, "removeNumberAt - 유효하지 않은 인덱스: " + index);
            return;
        }
        
        // With size 2 and index 5, the lists grow to size 6 with null slots before index 5 is
        // read, so removal can extend the lists.
        ensureCapacity(index);
        
        FrameLayout view = numberViews.get(index);
        if (view != null) {
            try {
                TextView textView = getTextViewAt(index);
                if (textView != null) {
                    stopBlinkingAnimation(textView, index);
                }
                
                // Only an attached window is removed; an exception is logged and the slot is still
                // cleared below.
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                    android.util.Log.d(TAG, "인덱스 " + index + " 뷰 제거 완료");
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "removeNumberAt 실패: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // The slot is set to null instead of being removed, keeping later indexes in place for the
        // drag listeners and updates that refer to them.
        numberViews.set(index, null);
        layoutParamsList.set(index, null);
        numberConfigs.set(index, null);
        
        // Drops any animator entry even when no TextView was found to stop it through.
        blinkAnimators.remove(index);
        
        android.util.Log.d(TAG, "removeNumberAt 완료 - index: " + index);
    }
}
