/*
 * Builds a LinearLayout that wraps itself in an OverlayView at construction and hands that view to
 * SessionTracker.setHabitView.
 */
package io.draveza.service.overlay;

import android.content.Context;
import android.widget.LinearLayout;

import io.draveza.service.OverlayView;
import io.draveza.service.SessionTracker;

public final class OverlayLayout extends LinearLayout {

    OverlayView overlayView;

    public OverlayLayout(final Context c) {
        super(c);
        overlayView = new OverlayView(this);
        SessionTracker.setHabitView(overlayView);
    }

}
