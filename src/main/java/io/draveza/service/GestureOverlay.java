/*
 * Sits as a transparent, full-size layer over a root view and watches every touch for gestures. It
 * then passes the same event on to the topmost child of that root that is not an overlay. Each
 * event first feeds a GestureDetector, whose listener turns downs, qualifying flings, long presses
 * and double taps into messages for the handler given at construction. Flings are also recorded as
 * swipes when a session exists. The layer is neither clickable nor focusable, so it does not take
 * focus from the app's own views.
 */
package io.draveza.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.draveza.model.DravezaGesture;

@SuppressLint({"NewApi"})
public class GestureOverlay extends FrameLayout
{
  private GestureDetector gestureDetector;
  private final ViewGroup rootView;

  public GestureOverlay(Context context, ViewGroup rootView, Handler handler)
  {
    super(context);
    this.gestureDetector = new GestureDetector(context, new GestureListener(handler));
    this.rootView = rootView;
    // Alpha 0, so the overlay draws nothing over the app.
    setBackgroundColor(Color.argb(0, 0, 0, 0));
    // The overlay covers the whole root in both directions.
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    setClickable(false);
    setFocusable(false);
    setFocusableInTouchMode(false);
  }

  /**
   * onInterceptTouchEvent : 항상 true 반환
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event){
      // Returning true keeps every event away from any child of this layout and routes it to
      // onTouchEvent.
      return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The detector sees each event before it is forwarded, whatever the child then does with it.
    this.gestureDetector.onTouchEvent(event);
    int index = this.rootView.getChildCount() - 1;
    View child = null;
    // 오버레이가 아닌 가장 위의 자식 뷰에 이벤트 전달
    if (index >= 0) {
    	child = this.rootView.getChildAt(index);
    	// The check compares the exact class, so subclasses are not skipped. Example: children
    	// [content, overlay] start at index 1, which is an overlay, so index drops to 0 and
    	// content gets the event.
    	while ((child.getClass().equals(GestureOverlay.class)) && (index > 0)) {
    		index--;
    		child = this.rootView.getChildAt(index);
    	}
    }
    // With no children the event is reported unhandled; otherwise the child's dispatch result is
    // returned.
    return (child != null) && (child.dispatchTouchEvent(event));
  }

  private final class GestureListener extends GestureDetector.SimpleOnGestureListener
  {
    /**
     * Distances are in pixels and velocity in pixels per second, as GestureDetector reports them.
     */
    private int minDistance = 100;
    private int maxDistance = 500;
    private int minVelocity = 100;
    Handler handler;

    public GestureListener(Handler handler)
    {
      this.handler = handler;
    }

    @Override
    public final boolean onDown(MotionEvent event)
    {
      // Every down goes out as what 9 with the raw event. The false return has no effect because
      // onTouchEvent ignores the detector's result.
      sendMessage(9, event);
      return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event)
    {
      // Nothing
      return false;
    }

    @Override
    public final boolean onFling(MotionEvent event1, MotionEvent event2,  float velocityX, float velocityY)
    {
      DravezaGesture gesture = new DravezaGesture();

      float distanceX = Math.abs(event1.getX() - event2.getX());
      float distanceY = Math.abs(event1.getY() - event2.getY());

      // A fling longer than 500 px on either axis is dropped with no record and no message.
      if ((distanceX > this.maxDistance) || (distanceY > this.maxDistance)) {
    	  return false;
      }

      // Only speed is compared here; direction comes from the start and end coordinates.
      if (velocityX < 0) {
    	  velocityX = -velocityX;
      }
      if (velocityY < 0) {
    	  velocityY = -velocityY;
      }

      // Horizontal is tested first, so it wins when both axes qualify. Example: x going from 400
      // to 250 (distance 150) at 800 px/s gives SWIPE_LEFT, because the start x is greater.
      if ((velocityX > this.minVelocity) && (distanceX > this.minDistance))
      {
        if (event1.getX() > event2.getX())
          gesture.setGesture(DravezaGesture.GESTURE_SWIPE_LEFT);
        else
          gesture.setGesture(DravezaGesture.GESTURE_SWIPE_RIGHT);
      }
      else if ((velocityY > this.minVelocity) && (distanceY > this.minDistance))
      {
        if (event1.getY() > event2.getY())
          gesture.setGesture(DravezaGesture.GESTURE_SWIPE_UP);
        else
          gesture.setGesture(DravezaGesture.GESTURE_SWIPE_DOWN);
      }

      gesture.setMotionEvent1(event1);
      gesture.setMotionEvent2(event2);

      // The swipe is stored under the tracker's current screen key with coordinates truncated to
      // int. With no session the record is skipped, but the message is still sent.
      SessionTracker tracker = SessionTracker.getInstance();
      if (tracker != null) {
        tracker.recordSwipe(tracker.getCurrentScreenKey(), (int) event1.getX(), (int) event1.getY(), (int) event2.getX(), (int) event2.getY(), gesture.getGesture().intValue());
      }

      // what 14 carries a DravezaGesture. Long press uses code 5 and double tap uses code 6.
      sendMessage(14, gesture);
      return false;
    }

    @Override
    public final void onLongPress(MotionEvent event)
    {
      DravezaGesture gesture = new DravezaGesture();
      gesture.setGesture(DravezaGesture.GESTURE_LONG_PRESS);
      gesture.setMotionEvent1(event);
      sendMessage(14, gesture);
      Log.d("ClickpathLog", "onLongPress()");
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
        float distanceY)
    {
      // Nothing
      return false;
    }

    @Override
    public final void onShowPress(MotionEvent event)
    {
      // Nothing
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event)
    {
      DravezaGesture gesture = new DravezaGesture();
      gesture.setGesture(DravezaGesture.GESTURE_DOUBLE_TAP);
      gesture.setMotionEvent1(event);
      sendMessage(14, gesture);
      Log.d("ClickpathLog", "onDoubleTap()");
      return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent event)
    {
      // Nothing
      return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event)
    {
      // Nothing
      return false;
    }

    /**
     * handleMessage is called directly instead of being enqueued, so the handler's code runs at
     * once on the thread delivering the touch, not on the handler's looper.
     */
    private void sendMessage(int what, Object obj)
    {
      this.handler.handleMessage(this.handler.obtainMessage(what, obj));
    }
  }
}
