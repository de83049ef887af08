/*
 * Makes a Button that lives in its own window and can be dragged by rewriting the x and y of its
 * WindowManager.LayoutParams, with click and long click raised by hand from timing and drift. It
 * can also glide to 0,0 or to a position stored by saveCurrentPosition over 300 ms, through a
 * MoveAnimator whose values animationRunnable reads on each 16 ms tick posted to handler.
 * animationListener hears the start and end of such moves, always with a null Animation. Each
 * method that reads layout params casts them to WindowManager.LayoutParams, so the button must
 * already be added through a WindowManager.
 */
package io.draveza.service.overlay;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;

public final class FloatingButton extends Button {
    private WindowManager windowManager;
    /**
     * savedX and savedY hold -1 when no position is saved.
     */
    private int savedX;
    private int savedY;
    /**
     * When false, the next animation tick skips the glide and jumps straight to the target.
     */
    private boolean returnEnabled;
    private MoveAnimator animator;
    private float touchRawX;
    private float touchRawY;
    /**
     * Window position at ACTION_DOWN; drags are measured from it, not from the last move.
     */
    private int downX;
    private int downY;
    private boolean movable;
    private long lastMoveTime;
    private long downTime;
    /**
     * new Handler() binds to the Looper of the thread that builds the button.
     */
    Handler handler;
    private Animation.AnimationListener animationListener;

    public FloatingButton(WindowManager windowManager, Context context) {
        super(context);
        savedX = -1;
        savedY = -1;
        returnEnabled = true;

        setGravity(Gravity.TOP | Gravity.RIGHT);
        this.windowManager = windowManager;
        movable = true;

        // Click and long click come from onTouchEvent calling performClick and performLongClick,
        // not from the base Button.
        setClickable(false);
        setLongClickable(false);
        handler = new Handler();
    }

    public final void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    public final void setMovable(boolean movable) {
        this.movable = movable;
    }

    public final void saveCurrentPosition() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        savedX = params.x;
        savedY = params.y;
    }

    public final void animateToOrigin() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        animator = new MoveAnimator();
        // With int coordinates the truncated distance is 0 only when x and y are both 0, so the
        // listener hears the end at once without a move.
        if ((int) Math.sqrt(Math.pow(params.x, 2.0D) + Math.pow(params.y, 2.0D)) == 0)
        {
            if (animationListener != null)
                animationListener.onAnimationEnd(null);
        } else
        {
            animator.moveTo(0, 0);
            handler.postDelayed(animationRunnable, 16L);
        }
    }

    public final void restoreSavedPosition() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        animator = new MoveAnimator();
        // Without a saved position nothing happens and the listener is not called.
        if (savedX != -1 && savedY != -1)
        {
            if ((int) Math.sqrt(Math.pow(params.x - savedX, 2D) + Math.pow(params.y - savedY, 2D)) == 0)
            {
                if (animationListener != null)
                    animationListener.onAnimationEnd(null);
            } else
            {
                animator.moveTo(savedX, savedY);
                handler.postDelayed(animationRunnable, 16L);
                // The saved values are cleared only once a move starts; if the button already sits
                // there they stay.
                savedX = -1;
                savedY = -1;
            }

        }
    }

    Runnable longPressRunnable = new Runnable() {

        @Override
        public final void run() {
            performLongClick();
        }
    };

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        // Every gesture is consumed here. A long click fires after 1500 ms unless the finger lifts,
        // the gesture is cancelled or the finger drifts more than 15 px. A click needs release
        // within 1000 ms and at most 15 px of drift.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = params.x;
                downY = params.y;
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                lastMoveTime = System.currentTimeMillis();
                downTime = lastMoveTime;
                handler.postDelayed(longPressRunnable, 1500L);
                break;

            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                break;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                // Example: release 800 ms after down after a 10 px drag gives a click, a 20 px
                // drag or a 1200 ms hold does not.
                if (System.currentTimeMillis() - downTime < 1000L && Math.abs(params.x - downX) <= 15 && Math.abs(params.y - downY) <= 15)
                    performClick();
                break;

            case MotionEvent.ACTION_MOVE:
                if (movable)
                {
                    long updateTime = System.currentTimeMillis();
                    // Throttles layout updates to one per 16 ms; skipped moves lose nothing
                    // because the position is recomputed from the down point.
                    if (updateTime - lastMoveTime > 16L)
                    {
                        // Example: down at window x 100 and raw x 300, finger now at raw 340,
                        // gives x 140.
                        params.x = downX + (int) (event.getRawX() - touchRawX);
                        params.y = downY + (int) (event.getRawY() - touchRawY);
                        windowManager.updateViewLayout(this, params);
                        lastMoveTime = updateTime;
                    }
                    // The drift check uses params, which can lag the finger by up to one throttled
                    // update.
                    if (Math.abs(params.x - downX) > 15 || Math.abs(params.y - downY) > 15)
                        handler.removeCallbacks(longPressRunnable);
                } else
                {
                    // A fixed button treats any move as cancelling the long press.
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
        }
        // Returning true keeps the whole gesture, so later MOVE and UP events arrive here.
        return true;
    }

    Runnable animationRunnable = new Runnable() {

        boolean animating = false;

        public final void run() {
            // A pending run after the end finds animator null and stops without touching the
            // layout.
            if (animator == null || animator.startTime == -1L)
                return;
            long nowTime = System.currentTimeMillis();
            int diffTime = (int) (nowTime - animator.startTime);
            WindowManager.LayoutParams layoutparams = (WindowManager.LayoutParams) getLayoutParams();
            if (animator.startTime + (long) animator.duration >= nowTime && returnEnabled)
            {
                animating = true;
                // decelerating motion that reaches the target with zero speed at the end of the duration
                int newX = (int) ((double) animator.startX + 0.5D * animator.accelX * Math.pow(diffTime, 2D) - animator.accelX * (double) animator.duration * (double) diffTime);
                int newY = (int) ((double) animator.startY + 0.5D * animator.accelY * Math.pow(diffTime, 2D) - animator.accelY * (double) animator.duration * (double) diffTime);
                layoutparams.x = newX;
                layoutparams.y = newY;
                windowManager.updateViewLayout(FloatingButton.this, layoutparams);
                handler.postDelayed(this, 16L);
            } else
            {
                // The final snap places the button exactly on target despite the int truncation of
                // the glide steps.
                layoutparams.x = animator.targetX;
                layoutparams.y = animator.targetY;
                windowManager.updateViewLayout(FloatingButton.this, layoutparams);
                animator = null;
                if (animationListener != null)
                    animationListener.onAnimationEnd(null);
            }
        }
    };

    /**
     * Holds one move's start, target, per-axis acceleration and start time; startTime of -1 means
     * moveTo has not run.
     */
    final class MoveAnimator {
        private int duration;

        private int startX;
        private int startY;
        private double accelX;
        private double accelY;
        private long startTime;
        private int targetX;
        private int targetY;

        public MoveAnimator() {
            targetX = -1;
            targetY = -1;
            startX = -1;
            startY = -1;
            startTime = -1L;
        }

        public final void moveTo(int x, int y) {
            WindowManager.LayoutParams layoutparams = (WindowManager.LayoutParams) getLayoutParams();
            duration = 300;
            startX = layoutparams.x;
            startY = layoutparams.y;
            targetX = x;
            targetY = y;
            // Chosen so start + 0.5*a*D^2 - a*D*D equals the target at D = 300 ms, for each axis
            // on its own.
            accelX = -(2D * (double) (targetX - startX)) / Math.pow(duration, 2D);
            accelY = -(2D * (double) (targetY - startY)) / Math.pow(duration, 2D);
            startTime = System.currentTimeMillis();
            if (animationListener != null)
                animationListener.onAnimationStart(null);
            handler.postDelayed(animationRunnable, 16L);
        }
    }

}
