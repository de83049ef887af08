/*
 * Shows, hides and recolours a single FloatingButton window. The shown flag records whether the
 * button is attached to the window manager, so show and hide may be called any number of times in
 * any order. setState only changes the background of the same view, whether or not it is attached
 * at that moment.
 */
package io.draveza.service.bubble;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import io.draveza.service.overlay.FloatingButton;

/**
 * The floating bubble: one FloatingButton in an overlay window. DravezaService calls it from its
 * handler thread only. The bubble's art is a placeholder, one solid colour per state.
 */
public final class BubbleController {
    /**
     * One colour per state, picked by setState. Index 0 is also the colour the constructor sets
     * before any state arrives.
     */
    private static final int[] STATE_COLORS = { Color.DKGRAY, Color.BLUE, Color.rgb(0, 128, 0), Color.rgb(192, 64, 0), Color.MAGENTA };

    private final WindowManager windowManager;
    private final FloatingButton bubble;
    private boolean shown = false;

    public BubbleController(WindowManager windowManager, Context context) {
        this.windowManager = windowManager;
        bubble = new FloatingButton(windowManager, context);
        bubble.setText("Bubble");
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(STATE_COLORS[0]);
    }

    public final void show() {
        if (shown)
            return;
        // A TYPE_PHONE window that is not focusable, so key input keeps going to the app
        // underneath. It is sized to the button's own content and anchored by the gravity set
        // next.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        windowManager.addView(bubble, params);
        shown = true;
    }

    public final void hide() {
        if (!shown)
            return;
        // Guarded by shown because removing a view that the window manager does not hold throws.
        windowManager.removeView(bubble);
        shown = false;
    }

    public final void setState(int state) {
        // Folds any state into the five colours: 3 picks index 3, 7 picks index 2 and -3 picks
        // index 3.
        bubble.setBackgroundColor(STATE_COLORS[Math.abs(state) % STATE_COLORS.length]);
    }

    public final void release() {
        hide();
    }
}
