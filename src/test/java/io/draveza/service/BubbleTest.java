/*
 * Drives DravezaService the way the SDK does, by handing intents with "oper" and "what" extras to
 * onStartCommand. It then watches the resulting overlay windows through Robolectric's shadow
 * window manager. The service does its work asynchronously, so each check polls with waitFor.
 * Intents the SDK starts itself are not run by Robolectric, so deliverNextStartedService passes
 * them on by hand. The last two tests add FloatingButtons directly and feed them touch events to
 * check dragging, clicking, long-pressing and the position animation.
 */
package io.draveza.service;

import static io.draveza.service.SessionTrackingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import io.draveza.service.overlay.FloatingButton;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** DravezaService drives the floating bubble; FloatingButton moves and clicks. */
@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    Application app;
    DravezaService service;
    WindowManager windowManager;

    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DravezaService.class).create().get();
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The startId is always 1 here; the service is only expected to act on the extras.
     */
    void send(String oper, int what) {
        Intent intent = new Intent(app, DravezaService.class).putExtra("oper", oper).putExtra("what", what);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Every window the shadow window manager holds. A size of 1 therefore means the bubble is the
     * only overlay, and an empty list means it was removed.
     */
    List<View> bubbles() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * setBackgroundColor gives a view a ColorDrawable, so the bubble's state can be read back as
     * one of BubbleController's colours.
     */
    int bubbleColor() {
        return ((ColorDrawable) bubbles().get(0).getBackground()).getColor();
    }

    /** Android delivers what the SDK starts: the next started intent, to the service it resolves to. */
    void deliverNextStartedService() {
        // Robolectric records started services instead of running them. This pops the next
        // recorded intent, checks that it resolves to DravezaService, and delivers it.
        Intent intent = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DravezaService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        service.onStartCommand(intent, 0, 2);
    }

    @Test
    public void viewShowsThenHidesTheBubble() throws Exception {
        // The test expects what 1 to show the bubble and what 2 to hide it, and onDestroy to take
        // it down as well.
        send("VIEW", 1);
        waitFor(() -> bubbles().size() == 1);
        assertTrue(bubbles().get(0) instanceof FloatingButton);
        send("VIEW", 2);
        waitFor(() -> bubbles().isEmpty());
        send("VIEW", 1);
        waitFor(() -> bubbles().size() == 1);
        service.onDestroy();
        waitFor(() -> bubbles().isEmpty());
    }

    void setMode(int state) {
        // SETMODE with what 4 carries the new state in the "code" extra.
        service.onStartCommand(new Intent(app, DravezaService.class).putExtra("oper", "SETMODE").putExtra("what", 4).putExtra("code", state), 0, 2);
    }

    @Test
    public void setModeAndSurveysChangeTheBubblesState() throws Exception {
        send("VIEW", 1);
        waitFor(() -> bubbles().size() == 1);
        // Colours are compared against earlier readings rather than fixed values, so the test only
        // relies on each state looking different from the previous one.
        int first = bubbleColor();
        setMode(3);
        waitFor(() -> bubbleColor() != first);
        int stateThree = bubbleColor();
        setMode(1);
        waitFor(() -> bubbleColor() != stateThree);

        // arg1 is one survey object with a single choice, and arg2 an array of further surveys.
        // After they are shown, the bubble is expected to return to the colour setMode(3)
        // produced.
        Intent surveys = new Intent(app, DravezaService.class).putExtra("oper", "SHOWSURVEY").putExtra("what", 3)
                .putExtra("arg1", "{\"id\":3,\"title\":\"How was it?\",\"type\":2,\"choices\":[{\"id\":1,\"content\":\"Good\",\"order\":1,\"is_etc\":false}]}")
                .putExtra("arg2", "[{\"id\":4,\"title\":\"Anything else?\",\"type\":1,\"attr\":2}]");
        service.onStartCommand(surveys, 0, 3);
        waitFor(() -> bubbleColor() == stateThree);
    }

    @Test
    public void hidingTheUiPostsANotificationWhoseTapBringsTheBubbleBack() throws Exception {
        send("VIEW", 1);
        waitFor(() -> bubbles().size() == 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // setHideUi is expected to start the service with an intent rather than touch the window
        // itself. Once that intent is delivered, the bubble goes and notification 0 appears.
        BubbleController.getInstance().setHideUi(true);
        deliverNextStartedService();
        waitFor(() -> bubbles().isEmpty());
        android.app.Notification notification = Shadows.shadowOf(notifications).getNotification(0);
        assertNotNull(notification);

        // The notification's tap intent carries oper NOHIDEUI. Handling it leads to one more
        // started intent, after which the bubble is back and notification 0 is cancelled.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("NOHIDEUI", tap.getStringExtra("oper"));
        service.onStartCommand(tap, 0, 3);
        deliverNextStartedService();
        waitFor(() -> bubbles().size() == 1);
        assertNull(Shadows.shadowOf(notifications).getNotification(0));
    }

    /**
     * A 100 by 100 window with no gravity, so x and y are plain offsets that the drag assertions
     * can check directly.
     */
    static FloatingButton addButton(WindowManager windowManager, Context context, int x, int y) {
        FloatingButton button = new FloatingButton(windowManager, context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(100, 100,
                WindowManager.LayoutParams.TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
        params.x = x;
        params.y = y;
        windowManager.addView(button, params);
        return button;
    }

    /**
     * Down time and event time are both the current uptime, so timing between events comes from
     * the real clock and the looper.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        SessionTrackingTest.touch(view, action, x, y, now, now);
    }

    @Test
    public void floatingButtonDragsClicksAndLongClicks() throws Exception {
        FloatingButton button = addButton(windowManager, service, 10, 20);
        int[] clicks = new int[2];
        button.setOnClickListener(v -> clicks[0]++);
        button.setOnLongClickListener(v -> ++clicks[1] > 0);

        // Down and up at the same point with no move counts as one click.
        touch(button, MotionEvent.ACTION_DOWN, 50, 50);
        touch(button, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1, clicks[0]);

        touch(button, MotionEvent.ACTION_DOWN, 50, 50);
        Thread.sleep(30);
        // Moving from (50,50) to (110,80) shifts the window by (60,30), taking it from (10,20) to
        // (70,50). The drag must not add a click.
        touch(button, MotionEvent.ACTION_MOVE, 110, 80);
        touch(button, MotionEvent.ACTION_UP, 110, 80);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(70, params.x);
        assertEquals(50, params.y);
        assertEquals(1, clicks[0]);

        touch(button, MotionEvent.ACTION_DOWN, 50, 50);
        // Advancing the main looper by 1.6 s lets the delayed long-press callback run before the
        // finger lifts. The listener counts the long press and returns true.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        touch(button, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1, clicks[1]);
    }

    @Test
    public void floatingButtonAnimatesToTheOriginAndBackToTheSavedPosition() throws Exception {
        FloatingButton button = addButton(windowManager, service, 60, 30);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // Saves (60,30) so restoreSavedPosition animates back to it after animateToOrigin has
        // moved the window to (0,0).
        button.saveCurrentPosition();

        button.animateToOrigin();
        waitForFrames(() -> params.x == 0 && params.y == 0);
        button.restoreSavedPosition();
        waitForFrames(() -> params.x == 60 && params.y == 30);
    }

    /** The animation steps by the wall clock on the main looper, one frame each 16 ms. */
    static void waitForFrames(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 frames, about 1.6 s. Each round sleeps for real time, because the animation
        // reads the wall clock, and advances the looper by the same 16 ms so the frame callbacks
        // run.
        for (int frame = 0; frame < 100 && !done.getAsBoolean(); frame++) {
            Thread.sleep(16);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(done.getAsBoolean());
    }
}
