/*
 * Plays an app and its user against the local server and prints what happens instead of asserting
 * it. A first session taps, swipes, long-presses and opens a subview, then ends after a one-unit
 * session-end time. A second session prints which screens the server already holds. It then sends
 * bubble commands to DravezaService and reports the bubble after each, crashes a worker thread,
 * and finally exercises ImageLoader and RemovableJSONArray.
 */
package io.draveza.service;

import static io.draveza.service.SessionTrackingTest.tapAt;
import static io.draveza.service.SessionTrackingTest.touch;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.melveria.library.R;
import com.melveria.objects.RemovableJSONArray;
import com.melveria.utils.ImageLoader;

import io.draveza.service.overlay.FloatingButton;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.TrackingServer;

/**
 * Runs the SDK as an app does, against the tracking-server stand-in on 127.0.0.1, and prints what
 * happens. Robolectric plays Android; this class plays the app and its user. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The app's screen: it starts the SDK when it starts and stops it when it stops. */
    public static class ExampleActivity extends SampleActivity {
        /**
         * Starts the SDK on every start and marks the text field sensitive, so its content is
         * blanked while screenshots are taken.
         */
        @Override
        protected void onStart() {
            super.onStart();
            Draveza.activityStart(this);
            Draveza.makeViewSensitive(input);
        }

        /**
         * Stops the SDK before the platform's onStop runs.
         */
        @Override
        protected void onStop() {
            Draveza.activityStop(this);
            super.onStop();
        }
    }

    /**
     * Rounds of 50 ms: each one runs the main looper's due work, then sleeps so SDK threads and
     * the server can progress. For example, 1500 ms makes 30 rounds.
     */
    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Finds the FloatingButton among the overlay windows and prints its colour as six hex digits,
     * with the alpha masked off. Color.BLUE, 0xFF0000FF, prints as #0000FF.
     */
    static String bubble(WindowManager windowManager) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (view instanceof FloatingButton)
                return String.format("shown, colour #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF);
        return "hidden";
    }

    @Test
    public void run() throws Exception {
        TrackingServer server = new TrackingServer(0);
        System.setProperty("draveza.server", "http://127.0.0.1:" + server.port());
        // Android always has a default handler for uncaught exceptions; the SDK hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("[android] uncaught: " + e));

        System.out.println("== first session: launch, tap, tap empty space, swipe, long-press, subview");
        // setup runs create, start and resume, so onStart starts the SDK. The idle after it gives
        // the session start and the first screenshot time to finish.
        ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        idle(1500);
        View decor = first.get().getWindow().getDecorView();
        int[] at = new int[2];
        first.get().button.getLocationOnScreen(at);
        tapAt(decor, at[0] + 20, at[1] + 20);
        // x 300 lies past the 200-pixel-wide content, so this tap lands on empty space.
        tapAt(decor, 300, at[1] + 20);
        long now = SystemClock.uptimeMillis();
        // A swipe to the right from x 60 to x 260 in five 40-pixel moves, 10 ms apart.
        touch(decor, MotionEvent.ACTION_DOWN, 60, 250, now, now);
        for (int step = 1; step <= 5; step++)
            touch(decor, MotionEvent.ACTION_MOVE, 60 + step * 40, 250, now, now + step * 10);
        touch(decor, MotionEvent.ACTION_UP, 260, 250, now, now + 60);
        idle(200);
        now = SystemClock.uptimeMillis();
        touch(decor, MotionEvent.ACTION_DOWN, 100, 300, now, now);
        // Holding for a second of looper time turns the touch into a long press.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(decor, MotionEvent.ACTION_UP, 100, 300, now, SystemClock.uptimeMillis());
        Draveza.openSubview("Details");
        idle(300);
        Draveza.closeSubview();
        System.out.println("button clicks the app saw: " + first.get().clicks);

        System.out.println("== stop, and wait for the session end");
        // A session-end time of 1 lets the session close soon after the stop. The loop then waits
        // for the closing request to /app_sessions/1.json.
        Draveza.setSessionEndTime(1);
        first.pause().stop();
        while (server.received("/app_sessions/1.json").isEmpty())
            idle(100);
        idle(300);

        System.out.println("== second session");
        Robolectric.buildActivity(ExampleActivity.class).setup();
        idle(1500);
        // The screens captured in the first session are expected here, since the server reports
        // which screenshots it already holds.
        System.out.println("screens the server already holds: " + SessionTracker.getSessionData().screenshotExistViews);

        System.out.println("== bubble service");
        DravezaService service = Robolectric.buildService(DravezaService.class).create().get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        service.onStartCommand(new Intent(service, DravezaService.class).putExtra("oper", "VIEW").putExtra("what", 1), 0, 1);
        idle(300);
        System.out.println("after VIEW 1: " + bubble(windowManager));
        service.onStartCommand(new Intent(service, DravezaService.class).putExtra("oper", "SETMODE").putExtra("what", 4).putExtra("code", 1), 0, 2);
        idle(300);
        System.out.println("after SETMODE 1: " + bubble(windowManager));
        service.onStartCommand(new Intent(service, DravezaService.class).putExtra("oper", "SHOWSURVEY").putExtra("what", 3)
                .putExtra("arg1", "{\"id\":3,\"title\":\"How was it?\",\"type\":2}").putExtra("arg2", "[{\"id\":4,\"title\":\"More?\",\"type\":1}]"), 0, 3);
        idle(300);
        System.out.println("after SHOWSURVEY (state 3): " + bubble(windowManager));
        // The SDK reacts by starting the service with an intent, which Robolectric only records,
        // so the next line delivers it.
        BubbleController.getInstance().setHideUi(true);
        service.onStartCommand(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 4);
        idle(300);
        System.out.println("after setHideUi(true): " + bubble(windowManager));
        // NOHIDEUI also leads to a started intent, which is delivered by hand in the same way.
        service.onStartCommand(new Intent(service, DravezaService.class).putExtra("oper", "NOHIDEUI"), 0, 5);
        service.onStartCommand(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 6);
        idle(300);
        System.out.println("after NOHIDEUI: " + bubble(windowManager));

        System.out.println("== an uncaught exception on a worker thread");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        worker.start();
        worker.join();
        // The default handler set at the start prints the exception once the SDK hands it on.
        idle(1000);

        System.out.println("== helpers");
        // The resized width scales with the density given to the loader, here 2.
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication().getResources(), 2f);
        System.out.println("ic_launcher: " + loader.getBitmap(R.drawable.ic_launcher).getWidth() + " px wide, "
                + loader.getResizedBitmap(R.drawable.ic_launcher).getWidth() + " px at density 2");
        loader.Clear();
        // Prints a copy of the array without index 1, that is [1,3].
        System.out.println("[1,2,3] without index 1: " + RemovableJSONArray.removeJsonArray(new JSONArray("[1,2,3]"), 1));
        server.stop();
    }
}
