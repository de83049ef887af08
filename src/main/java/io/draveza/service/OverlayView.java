/*
 * Holds a RelativeLayout that starts invisible and records the host it was built for. The host is
 * either an Activity (hostType 1, matching activityMode) or a parent ViewGroup (hostType 2,
 * matching layoutMode). The survey and callback fields are package-visible, so other classes in
 * this package can set them directly. The sizes and view ids are class-wide values assigned once
 * in a static block.
 */
package io.draveza.service;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.draveza.model.DravezaSurvey;
import io.draveza.service.callback.Callback;

public final class OverlayView extends RelativeLayout {

	private boolean enabled;

    private boolean shown;
	/**
	 * The value is 1 when the Activity constructor built the view and 2 when the ViewGroup
	 * constructor did; it is fixed for the view's lifetime.
	 */
	private int hostType;

	private Activity hostActivity;

	private ViewGroup hostLayout;

	@SuppressWarnings("unused")
	private Context appContext;
	private LayoutInflater layoutInflater;
	private View contentView;
	private final int layoutMode;
	private final int activityMode;
	private static int overlayViewId;
	private static int ownViewId;

	private OverlayListener listener;
    Callback callback;
    DravezaSurvey survey;

	private static float defaultWidth;
	private static float defaultHeight;

	static {
		defaultWidth = 280.0f;
		defaultHeight = 500.0f;
		ownViewId = 990;
		overlayViewId = 991;
	}

    /**
     * The Activity is kept as the host, but the stored context is the application context, not the
     * Activity.
     */
    public OverlayView(Activity activity) {
        super(activity);
        activityMode = 1;
        layoutMode = 2;
        shown = false;

        enabled = true;
        listener = null;
        hostType = 1;
        hostActivity = activity;
        appContext = activity.getApplicationContext();
        setVisibility(View.INVISIBLE);
    }

    /**
     * The layout is kept as the host, and its own context is stored as both the view's context and
     * appContext.
     */
    public OverlayView(ViewGroup parentLayout) {
        super(parentLayout.getContext());
        activityMode = 1;
        layoutMode = 2;
        shown = false;
        enabled = true;
        listener = null;
        hostType = 2;
        hostLayout = parentLayout;
        appContext = parentLayout.getContext();
        setVisibility(View.INVISIBLE);
    }
    /**
     * Both constructors set enabled to true and nothing shown clears it, so this returns true.
     */
    public final boolean isReady() {
    	return this.enabled;
    }
	public final void setListener(OverlayListener listener) {
		this.listener = listener;
	}
}
