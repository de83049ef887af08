/*
 * Tests session tracking end to end against one local server shared by the whole class. Each test
 * launches a SampleActivity subclass, starts the SDK from it and waits for server requests or
 * tracker state, then checks screens, gestures, the action flow and the posted forms. Requests
 * pile up on the shared server across tests, so tests count before acting or read the last
 * request. tearDown ends any open session so each test begins a new one.
 */
package io.draveza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.draveza.model.DravezaActionFlowItem;
import io.draveza.model.DravezaCheckpoint;
import io.draveza.model.DravezaScreen;
import io.draveza.model.DravezaSurvey;
import io.draveza.model.DravezaSurveyResult;
import io.draveza.model.DravezaTesterMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.TrackingServer;

/** An activity calls Draveza, and the SDK talks to the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackingTest {
    /**
     * The key SessionTracker uses for SampleActivity in portrait: the orientation marker followed
     * by the canonical class name.
     */
    static final String SAMPLE_SCREEN = "$PORTRAIT$io.draveza.service.SampleActivity";
    /**
     * Started once for the class, so its request lists hold every earlier test's requests too.
     */
    static TrackingServer server;
    /**
     * Activities that endSession must stop. tearDown uses it to tell whether a session is still
     * open.
     */
    final List<Activity> started = new ArrayList<>();

    /**
     * Each subclass gets its own screen key, so a screenshot the server holds for one test's
     * screen cannot stop another test's capture.
     */
    public static class StartActivity extends SampleActivity {
    }

    public static class SensitiveActivity extends SampleActivity {
    }

    public static class CapturedActivity extends SampleActivity {
    }

    public static class OtherActivity extends SampleActivity {
    }

    public static class EarlierActivity extends SampleActivity {
    }

    public static class LaterActivity extends SampleActivity {
    }

    public static class NextActivity extends SampleActivity {
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TrackingServer(0);
        System.setProperty("draveza.server", "http://127.0.0.1:" + server.port());
    }

    /**
     * Up to 200 rounds of 50 ms, about ten seconds. Each round runs the main looper's pending work
     * so posted SDK steps can proceed, and the final assertion fails if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A nested class has a canonical name with dots, so StartActivity gives
     * "$PORTRAIT$io.draveza.service.SessionTrackingTest.StartActivity".
     */
    static String screenKey(Class<?> type) {
        return "$PORTRAIT$" + type.getCanonicalName();
    }

    /**
     * Launches the activity and starts the SDK from it (a null key is read from the manifest), then
     * waits for the new session's request when one is due.
     */
    <T extends SampleActivity> T launch(Class<T> type, String apiKey, boolean newSession) throws InterruptedException {
        T activity = Robolectric.buildActivity(type).setup().get();
        // Counted before the start, so the wait below needs exactly one more session request.
        int sessions = server.received("/app_sessions.json").size();
        if (apiKey == null)
            Draveza.activityStart(activity);
        else
            Draveza.activityStart(activity, apiKey);
        started.add(activity);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Callers pass false when a session is already open or none should start, and then nothing
        // is awaited.
        if (newSession)
            waitFor(() -> server.received("/app_sessions.json").size() > sessions);
        return activity;
    }

    /** Stops every activity and waits for the session end, so each test starts a new session. */
    List<TrackingServer.Request> endSession() throws InterruptedException {
        // Shortens the session-end time before stopping, so the closing request comes soon. The
        // empty action flow shows the tracker has reset after it.
        int ends = server.received("/app_sessions/1.json").size();
        Draveza.setSessionEndTime(1);
        for (Activity activity : started)
            Draveza.activityStop(activity);
        started.clear();
        waitFor(() -> server.received("/app_sessions/1.json").size() > ends && SessionTracker.getActionFlow().isEmpty());
        return server.received("/app_sessions/1.json");
    }

    @After
    public void tearDown() throws InterruptedException {
        // Skipped when the test ended its session itself or started nothing through the list.
        if (!started.isEmpty())
            endSession();
    }

    static DravezaScreen screen(String key) {
        return SessionTracker.getScreens().get(key);
    }

    /** Every text the field is given from now on, in order. */
    static List<String> textsSetOn(EditText field) {
        // Synchronized because the test thread reads the list while the SDK changes the field's
        // text.
        final List<String> texts = Collections.synchronizedList(new ArrayList<>());
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    /**
     * metaState 0; the event goes through the root's dispatch as a real touch would.
     */
    static void touch(View root, int action, float x, float y, long downTime, long eventTime) {
        root.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
    }

    static void tapAt(View root, float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, x, y, now, now);
        // The up comes 50 ms after the down, making a short tap at one point.
        touch(root, MotionEvent.ACTION_UP, x, y, now, now + 50);
    }

    static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The result is in screen coordinates, the same ones dispatchTouchEvent on the decor view
        // receives here.
        return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
    }

    @Test
    public void sessionStartKeepsTheServersAnswerCountsItAndTakesTheScreenshot() throws Exception {
        final int[] loaded = { 0 };
        // Counts calls of the session-loaded handler; exactly one is expected for one session
        // start.
        SessionTracker.setSessionLoadedHandler(activity -> loaded[0]++);
        SampleActivity activity = launch(StartActivity.class, null, true);
        waitFor(() -> loaded[0] == 1 && screen(screenKey(StartActivity.class)).getEncodedImage() != null);

        // A null key makes launch call activityStart without one, and the key is then read from
        // the app's manifest.
        assertEquals("sample-api-key", SessionTracker.getInstance().apiKey);
        TrackingServer.Request start = server.received("/app_sessions.json").get(server.received("/app_sessions.json").size() - 1);
        assertEquals("StartActivity", start.form.get("app_session[location]"));
        assertNotNull(start.form.get("app_session[device_model]"));
        // The session id must equal the number of session requests the server has received.
        assertEquals(String.valueOf(server.received("/app_sessions.json").size()), SessionTracker.getSessionData().sessionId);
        assertEquals(1, activity.getSharedPreferences("io.draveza.sharedpreference", 0).getInt("session_count", 0));
        // The launch counts as a move from the app-launch marker to StartActivity's canonical
        // name.
        assertEquals(Integer.valueOf(1), screen("$APP_LAUNCH$").getTo().get(StartActivity.class.getCanonicalName()));
        assertTrue(screen(screenKey(StartActivity.class)).getObjectList().containsKey("com.melveria.library:id/sample_button"));
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        // The SDK adds its GestureOverlay as the decor view's last child, so it sits above the
        // app's views.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof GestureOverlay);
    }

    @Test
    public void anEmptyKeyStartsNoServerSession() throws Exception {
        int sessions = server.received("/app_sessions.json").size();
        SampleActivity activity = launch(SampleActivity.class, "", false);
        // Waits long enough for a request that must not come; the session counter must stay at 0.
        Thread.sleep(300);
        assertEquals(sessions, server.received("/app_sessions.json").size());
        assertEquals(0, activity.getSharedPreferences("io.draveza.sharedpreference", 0).getInt("session_count", 0));
    }

    @Test
    public void aScreenTheServerHoldsIsNotCapturedAgain() throws Exception {
        // The first session captures CapturedActivity and ends, after which the server holds its
        // screenshot.
        launch(CapturedActivity.class, null, true);
        waitFor(() -> screen(screenKey(CapturedActivity.class)).getEncodedImage() != null);
        endSession();

        launch(OtherActivity.class, null, true);
        // The second session starts from OtherActivity and waits until the server's list of held
        // screens names CapturedActivity.
        waitFor(() -> SessionTracker.getSessionData().screenshotExistViews.contains(screenKey(CapturedActivity.class)));
        launch(CapturedActivity.class, null, false);
        // Once OtherActivity's screenshot exists and another 1.5 s has passed, CapturedActivity,
        // started in the same session, must still have no image.
        waitFor(() -> screen(screenKey(OtherActivity.class)).getEncodedImage() != null);
        Thread.sleep(1500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen(screenKey(CapturedActivity.class)).getEncodedImage());
    }

    @Test
    public void sessionEndUploadsScreensAndFlowThenResets() throws Exception {
        launch(SampleActivity.class, null, true);
        // The pause ensures the screen's duration is above zero.
        Thread.sleep(20);
        List<TrackingServer.Request> ends = endSession();
        TrackingServer.Request end = ends.get(ends.size() - 1);

        assertEquals("delete", end.form.get("online_session[action]"));
        // setSessionEndTime(1) comes back as 1000 in the closing form.
        assertEquals("1000", end.form.get("online_session[life_cycle_limit_time]"));
        // Screens travel as JSON keyed by screen key. Each entry carries its unique name, its time
        // on screen and its counts of following screens, here one $APP_QUIT$.
        JsonObject screens = new Gson().fromJson(end.form.get("online_session[app_view_activity]"), JsonObject.class);
        JsonObject sample = screens.getAsJsonObject(SAMPLE_SCREEN);
        assertEquals("io.draveza.service.SampleActivity", sample.get("uniqueName").getAsString());
        assertTrue(sample.get("duration").getAsLong() > 0);
        assertEquals(1, sample.getAsJsonObject("nextViewCount").get("$APP_QUIT$").getAsInt());
        JsonArray flow = new Gson().fromJson(end.form.get("online_session[app_view_flow]"), JsonArray.class);
        assertEquals("$APP_QUIT$", flow.get(flow.size() - 1).getAsJsonObject().get("screenName").getAsString());
        assertTrue(flow.get(0).getAsJsonObject().has("takenTime"));
        // After the closing request, the tracker's screens are cleared.
        assertTrue(SessionTracker.getScreens().isEmpty());
    }

    @Test
    public void subviewsGetTheirScreensTransitionsAndDurations() throws Exception {
        launch(SampleActivity.class, null, true);
        Draveza.openSubview("Tab");
        Thread.sleep(20);
        Draveza.closeSubview();

        // A subview's key is the screen key plus "$" and the subview name, and it is marked as a
        // fragment.
        DravezaScreen tab = screen(SAMPLE_SCREEN + "$Tab");
        assertTrue(tab.isFragment());
        assertEquals("Tab", tab.getFragmentName());
        assertTrue(tab.getDuration() >= 20);
        // Opening and closing count moves both ways, between "io.draveza.service.SampleActivity"
        // and "io.draveza.service.SampleActivity$Tab".
        assertEquals(Integer.valueOf(1), screen(SAMPLE_SCREEN).getTo().get("io.draveza.service.SampleActivity$Tab"));
        assertEquals(Integer.valueOf(1), tab.getTo().get("io.draveza.service.SampleActivity"));

        Thread.sleep(300);
        Draveza.openSubview("Menu");
        Draveza.closeSubview();
        // Menu opens 300 ms after Tab closed and lasts under 150 ms, so duration runs from
        // openSubview and not from the previous event.
        assertTrue(screen(SAMPLE_SCREEN + "$Menu").getDuration() < 150);
    }

    @Test
    public void sensitiveViewsAndEditTextsAreHiddenOnlyWhileTheScreenshotIsTaken() throws Exception {
        final List<Integer> byObject = new ArrayList<>();
        final List<Integer> byId = new ArrayList<>();
        // Built without the SDK first, so the probes and id changes are in place before
        // activityStart.
        SampleActivity activity = Robolectric.buildActivity(SensitiveActivity.class).setup().get();
        View objectProbe = new View(activity) {
            @Override
            protected void onVisibilityChanged(View changed, int visibility) {
                if (changed == this)
                    byObject.add(visibility);
            }
        };
        View idProbe = new View(activity) {
            @Override
            protected void onVisibilityChanged(View changed, int visibility) {
                if (changed == this)
                    byId.add(visibility);
            }
        };
        // idProbe takes sample_row's id, and the real row loses it and leaves the scroll view, so
        // the probe is the only view with that id.
        idProbe.setId(activity.id("sample_row"));
        activity.row.setId(View.NO_ID);
        activity.scroll.removeAllViews();
        ((android.view.ViewGroup) activity.button.getParent()).addView(objectProbe, 10, 10);
        ((android.view.ViewGroup) activity.button.getParent()).addView(idProbe, 10, 10);
        List<String> texts = textsSetOn(activity.input);
        Draveza.activityStart(activity);
        started.add(activity);
        Draveza.makeViewSensitive(objectProbe);
        Draveza.makeViewSensitive(activity.id("sample_row"));
        // Clears the visibility changes made while the probes were attached, so only the
        // screenshot's changes remain.
        byObject.clear();
        byId.clear();
        waitFor(() -> screen(screenKey(SensitiveActivity.class)).getEncodedImage() != null);

        // Each sensitive view is expected to go INVISIBLE for the capture and come back VISIBLE.
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE), byObject);
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE), byId);
        // The EditText is expected to be emptied for the capture and given its text back.
        assertEquals(List.of("", "secret text"), texts);
    }

    @Test
    public void aRootWithNoDrawingCacheGetsItsTextBackAndLaterScreenshotsStillRun() throws Exception {
        SampleActivity activity = launch(EarlierActivity.class, null, true);
        waitFor(() -> screen(screenKey(EarlierActivity.class)).getEncodedImage() != null);
        // Never attached to a window, so it has no drawing cache to capture.
        FrameLayout unlaid = new FrameLayout(activity);
        EditText field = new EditText(activity);
        field.setText("kept");
        List<String> texts = textsSetOn(field);
        unlaid.addView(field);
        // Message 8 takes a root view and its DravezaScreen. Even with no image, the field must
        // get its text back.
        SessionTracker.backgroundHandler.sendMessage(SessionTracker.backgroundHandler.obtainMessage(8,
                new Object[] { unlaid, new DravezaScreen("unlaid", "unlaid") }));
        waitFor(() -> texts.size() == 2);
        assertEquals(List.of("", "kept"), texts);

        launch(LaterActivity.class, null, false);
        // A later screen's screenshot still arriving shows that capturing carries on after the
        // failed one.
        waitFor(() -> screen(screenKey(LaterActivity.class)).getEncodedImage() != null);
    }

    @Test
    public void returningToAnActivityKeepsOneOverlayAndItsOrientation() throws Exception {
        // The landscape qualifier makes the screen key start with $LANDSCAPE$, and no portrait
        // entry may exist.
        RuntimeEnvironment.setQualifiers("+land");
        SampleActivity first = launch(SampleActivity.class, null, true);
        launch(NextActivity.class, null, false);
        // Starting the first activity again must leave exactly one GestureOverlay in its decor
        // view.
        Draveza.activityStart(first);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        android.view.ViewGroup decor = (android.view.ViewGroup) first.getWindow().getDecorView();
        int overlays = 0;
        for (int i = 0; i < decor.getChildCount(); i++)
            overlays += decor.getChildAt(i) instanceof GestureOverlay ? 1 : 0;
        assertEquals(1, overlays);
        assertNull(screen(SAMPLE_SCREEN));
        DravezaScreen landscape = screen("$LANDSCAPE$io.draveza.service.SampleActivity");
        // The move from the landscape SampleActivity screen to NextActivity is counted once.
        assertEquals(Integer.valueOf(1), landscape.getTo().get(NextActivity.class.getCanonicalName()));
    }

    @Test
    public void anAppWithoutMetaDataStillStartsItsActivities() throws Exception {
        launch(SampleActivity.class, null, true);
        SampleActivity next = Robolectric.buildActivity(NextActivity.class).setup().get();
        // Removes the app's manifest metadata for the second start; the current screen key must
        // still change.
        Shadows.shadowOf(next.getPackageManager()).getInternalMutablePackageInfo(next.getPackageName()).applicationInfo.metaData = null;
        Draveza.activityStart(next);
        started.add(next);
        assertEquals(screenKey(NextActivity.class), SessionTracker.getInstance().getCurrentScreenKey());
    }

    @Test
    public void tapsAreCountedAndStillReachTheApp() throws Exception {
        SampleActivity activity = launch(SampleActivity.class, null, true);
        View decor = activity.getWindow().getDecorView();
        int[] button = center(activity.button);
        tapAt(decor, button[0], button[1]);
        // x 310 lies past the 200-pixel column, so the tap hits no view and counts under
        // $UNRESPONSIVE$ with its coordinates.
        tapAt(decor, 310, button[1]);
        // With the scroll moved by 100, a tap on the scroll view's centre lands on the row and
        // records offset 100 under the row's id.
        activity.scroll.scrollTo(0, 100);
        int[] row = center(activity.scroll);
        tapAt(decor, row[0], row[1]);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.clicks);
        DravezaScreen sample = screen(SAMPLE_SCREEN);
        assertEquals(Integer.valueOf(1), sample.getClickCount().get("com.melveria.library:id/sample_button"));
        assertEquals(Integer.valueOf(1), sample.getClickCount().get("$UNRESPONSIVE$"));
        // All three taps count under $ALL_CLICK$, and only the button's tap reaches the app's
        // listener.
        assertEquals(Integer.valueOf(3), sample.getClickCount().get("$ALL_CLICK$"));
        assertEquals(List.of(310, button[1]), sample.getUnresponsiveCoordinateList().get(0));
        assertEquals(List.of(100), sample.getScrolledClickList().get("com.melveria.library:id/sample_row"));
        List<DravezaActionFlowItem> flow = SessionTracker.getActionFlow();
        // The three taps end the flow in order: the button tap as TAP_OBJECT_TYPE with its id,
        // then the empty-space tap as TAP_TYPE, then the row tap.
        DravezaActionFlowItem tap = flow.get(flow.size() - 3);
        assertEquals(DravezaActionFlowItem.TAP_OBJECT_TYPE, tap.getType());
        assertEquals("com.melveria.library:id/sample_button", tap.getObjectId());
        assertEquals(DravezaActionFlowItem.TAP_TYPE, flow.get(flow.size() - 2).getType());
    }

    @Test
    public void swipesLongPressesAndDoubleTapsAreCounted() throws Exception {
        SampleActivity activity = launch(SampleActivity.class, null, true);
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Five 40-pixel moves to the right from x 60 to x 260, recorded as one right swipe with
        // start and end points.
        touch(decor, MotionEvent.ACTION_DOWN, 60, 250, now, now);
        for (int step = 1; step <= 5; step++)
            touch(decor, MotionEvent.ACTION_MOVE, 60 + step * 40, 250, now, now + step * 10);
        touch(decor, MotionEvent.ACTION_UP, 260, 250, now, now + 60);
        DravezaScreen sample = screen(SAMPLE_SCREEN);
        waitFor(() -> sample.getGestureCount().size() == 1);

        now = SystemClock.uptimeMillis();
        touch(decor, MotionEvent.ACTION_DOWN, 100, 300, now, now);
        // Holding a second of looper time before the up makes a long press at (100,300).
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(decor, MotionEvent.ACTION_UP, 100, 300, now, SystemClock.uptimeMillis());
        waitFor(() -> sample.getGestureCount().size() == 2);

        now = SystemClock.uptimeMillis();
        // A second tap 100 ms after the first, at the same point, makes a double tap at (100,340).
        tapAt(decor, 100, 340);
        touch(decor, MotionEvent.ACTION_DOWN, 100, 340, now + 100, now + 100);
        touch(decor, MotionEvent.ACTION_UP, 100, 340, now + 100, now + 150);

        waitFor(() -> sample.getGestureCount().size() == 3);
        assertEquals(Integer.valueOf(1), sample.getGestureCount().get("$GESTURE_SWIPE_RIGHT$"));
        assertEquals(List.of(60, 250, 260, 250), sample.getSwipeCoordinateList().get(0));
        assertEquals(List.of(100, 300), sample.getLongPressCoordinateList().get(0));
        assertEquals(List.of(100, 340), sample.getDoubleTapCoordinateList().get(0));
        boolean swipeInFlow = false;
        // The swipe must also appear in the action flow as SWIPE_RIGHT_TYPE ending at x 260.
        for (DravezaActionFlowItem item : SessionTracker.getActionFlow())
            swipeInFlow |= item.getType() == DravezaActionFlowItem.SWIPE_RIGHT_TYPE && item.getX2() == 260;
        assertTrue(swipeInFlow);
    }

    @Test
    public void aPassedCheckpointGetsBackTheCompletedNamesAndLooksUpTheirSurveys() throws Exception {
        launch(SampleActivity.class, null, true);
        DravezaSurvey survey = new DravezaSurvey();
        // Surveys for a completed checkpoint are looked up under the scenario-path marker followed
        // by the checkpoint name.
        SessionTracker.getSessionData().surveyMap.put("$draveza_scenario_path_complete$signup", List.of(survey));
        SessionTracker.getHabitView().survey = survey;
        SessionTracker.backgroundHandler.sendMessage(SessionTracker.backgroundHandler.obtainMessage(3, new DravezaCheckpoint("signup")));

        // Message 3 carries the checkpoint. The habit view's survey is expected to be cleared once
        // it is handled, and the checkpoint to be posted by name.
        waitFor(() -> SessionTracker.getHabitView().survey == null);
        List<TrackingServer.Request> checkpoints = server.received("/app_checkpoints.json");
        assertEquals("signup", checkpoints.get(checkpoints.size() - 1).form.get("app_checkpoint[name]"));
    }

    @Test
    public void handlerCommandsPostTheirRecords() throws Exception {
        launch(SampleActivity.class, null, true);
        DravezaSurveyResult result = new DravezaSurveyResult();
        result.setSurveyId(7);
        result.setResult("yes");
        result.setDeviceTime(0L);
        DravezaSurvey survey = new DravezaSurvey();
        survey.setId(9);
        DravezaTesterMetaData metaData = new DravezaTesterMetaData();
        metaData.setName("plan");
        metaData.setContent("pro");
        metaData.setTester_meta_data_type_id(DravezaTesterMetaData.STRING);
        int puts = server.received("/app_sessions/1.json").size();
        Handler handler = SessionTracker.backgroundHandler;
        // Message 4 posts a survey result, 6 a session update, 10 a screen-activity body of three
        // bytes, 12 a survey exposure and 13 tester metadata.
        handler.sendMessage(handler.obtainMessage(4, result));
        handler.sendMessage(handler.obtainMessage(6));
        handler.sendMessage(handler.obtainMessage(10, new byte[] { 1, 2, 3 }));
        handler.sendMessage(handler.obtainMessage(12, survey));
        handler.sendMessage(handler.obtainMessage(13, metaData));

        waitFor(() -> server.received("/app_survey_results.json").size() == 1 && server.received("/app_screen_activities.json").size() == 1
                && server.received("/app_survey_exposures.json").size() == 1 && server.received("/app_tester_meta_data.json").size() == 1
                && server.received("/app_sessions/1.json").size() > puts);
        assertEquals("yes", server.received("/app_survey_results.json").get(0).form.get("app_survey_result[content]"));
        // The first closing-path request after this point must carry action update, not delete.
        assertEquals("update", server.received("/app_sessions/1.json").get(puts).form.get("online_session[action]"));
        assertEquals(3, server.received("/app_screen_activities.json").get(0).size);
        assertEquals("9", server.received("/app_survey_exposures.json").get(0).form.get("app_survey_exposure[survey_id]"));
        assertEquals("pro", server.received("/app_tester_meta_data.json").get(0).form.get("app_tester_meta_data[content]"));
    }

    @Test
    public void theFailedRequestStoreCountsItsRows() throws Exception {
        launch(SampleActivity.class, null, true);
        FailedRequestDbHelper store = SessionTracker.getFailedRequestDbHelper();
        assertTrue(store.isQueueEmpty());
        ContentValues row = new ContentValues();
        row.put("url", "/app_sessions.json");
        row.put("params", "{}");
        row.put("method", 2);
        // Writes two rows straight into the failedRequest table, bypassing the SDK, so the count
        // reflects only these inserts.
        store.getWritableDatabase().insert("failedRequest", null, row);
        store.getWritableDatabase().insert("failedRequest", null, row);

        assertEquals(2, store.pendingCount());
        assertFalse(store.isQueueEmpty());
    }
}
