package io.draveza.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;

import io.draveza.model.DravezaActionFlowItem;
import io.draveza.model.DravezaCheckpoint;
import io.draveza.model.DravezaGesture;
import io.draveza.model.DravezaScreen;
import io.draveza.model.DravezaScreenObject;
import io.draveza.model.DravezaSurvey;
import io.draveza.model.DravezaSurveyResult;
import io.draveza.model.DravezaTesterMetaData;
import io.draveza.service.ViewTreeWalker.ViewVisitor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every message is dispatched on the looper passed to the constructor, so the touch (9) and layout
 * (11) cases, which do not use the executor, touch views on that looper's thread.
 */
public class ActivityEventHandler extends Handler {

    private SessionData sessionData;

    /**
     * Only session start (case 0) calls a method on this instance; every other request goes
     * through static `RequestClient` methods.
     */
    RequestClient requestClient;
    Activity activity;
    /**
     * Set when a capture is posted to the main thread and cleared once it is stored, so a
     * screenshot message whose one-second wait ends while a capture is pending is skipped rather
     * than queued.
     */
    boolean screenshotInProgress = false;

    /**
     * The map shared with `SessionTracker`; cases 9 and 11 only test it for non-null before
     * recording, while the screen objects they write to come from `getOrCreateScreen`.
     */
    HashMap<String, DravezaScreen> screens;

    /**
     * A cached pool runs each submitted task on an idle or new thread, so background tasks from
     * different messages are not ordered relative to each other.
     */
    private ExecutorService executor;

    /**
     * Counts the views a single touch landed on; case 9 zeroes it before each walk and reads it
     * afterwards, so a value of 0 marks the tap as unresponsive.
     */
    int responsiveViewCount = 0;

    /**
     * Each field is filled from the `SessionTracker` statics as they are at construction, so later
     * replacements of those objects are not seen through these fields.
     */
    public ActivityEventHandler(Activity activity, Looper looper) {
        super(looper);

        this.activity = activity;

        if (screens == null)
            screens = SessionTracker.getScreens();

        if (executor == null)
            executor = Executors.newCachedThreadPool();

        if (sessionData == null)
            sessionData = SessionTracker.getSessionData();

        if (requestClient == null)
            requestClient = SessionTracker.getRequestClient();

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The cast of `msg.obj` depends on the case, and a payload of the wrong type throws a
        // ClassCastException on this handler's thread.
        switch (msg.what) {
            case 0: {
                // session open
                Log.i("DravezaLog", "sessionOpen called");

                // The session request blocks, so it runs on the pool; survey display and the
                // session-loaded callback are then posted to the main handler because they reach
                // the UI.
                executor.execute(new Runnable() {
                    public void run() {
                        // Device info is initialised from the application context before each
                        // request; the same step precedes most other posts below.
                        DeviceInfo.getInstance().init(activity.getApplicationContext());
                        Log.i("DravezaLog", "request session...");
                        boolean result = requestClient.startSession(activity.getClass().getSimpleName());
                        Log.i("DravezaLog", "session requested!");

                        // On a failed start nothing further happens: no sync is marked and no
                        // surveys are gathered.
                        if (result) {
                            final SessionTracker draveza = SessionTracker.getInstance();
                            draveza.markSyncPending();

                            if (SessionTracker.mainHandler != null) {
                                SessionTracker.mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (SessionTracker.getSessionLoadedHandler() != null) {
                                            SessionTracker.getSessionLoadedHandler().onSessionLoaded(activity);
                                        }

                                        // A null survey map skips both the listener-free survey
                                        // gathering and the `handleSurveys` call, although the
                                        // session-loaded callback above has already run.
                                        HashMap<String, List<DravezaSurvey>> dravezaSurveyHashMap = SessionTracker.getSessionData().surveyMap;

                                        if (dravezaSurveyHashMap != null) {
                                            // surveys shown once the session count is reached
                                            int sessionCount = draveza.getSessionCount();
                                            // Each survey under this key carries a session-count
                                            // threshold in `getAttr()`; for example, with a
                                            // session count of 3, a survey with attr 2 is added
                                            // and one with attr 5 is not.
                                            List<DravezaSurvey> startSurveyList = dravezaSurveyHashMap.get("$draveza_session_count$");

                                            List<DravezaSurvey> surveyList = new ArrayList<>();
                                            int i;

                                            if (startSurveyList != null) {
                                                for (i = 0; i < startSurveyList.size(); i++) {
                                                    DravezaSurvey survey = startSurveyList.get(i);

                                                    if (sessionCount >= survey.getAttr()) {
                                                        surveyList.add(survey);
                                                    }
                                                }
                                            }

                                            // surveys of the checkpoints passed so far
                                            List<String> passedCheckpointQueue = draveza.getCheckpointQueue();

                                            // Surveys for every checkpoint name queued so far are
                                            // appended in queue order after the session-count
                                            // surveys; names with no entry in the map add nothing.
                                            for (i = 0; i < passedCheckpointQueue.size(); i++) {
                                                List<DravezaSurvey> checkpointSurveyList = dravezaSurveyHashMap.get(passedCheckpointQueue.get(i));

                                                if (checkpointSurveyList != null) {
                                                    for (int surveyIndex = 0; surveyIndex < checkpointSurveyList.size(); surveyIndex++) {
                                                        surveyList.add(checkpointSurveyList.get(surveyIndex));
                                                    }
                                                }
                                            }

                                            // The queue is emptied after gathering so these
                                            // checkpoint surveys are not collected again at the
                                            // next session open.
                                            draveza.setCheckpointQueue(new ArrayList<String>());

                                            // Called even when the list is empty, with
                                            // session-count surveys first and checkpoint surveys
                                            // after them.
                                            SessionTracker.handleSurveys(activity, surveyList);
                                        }
                                    }

                                });
                            }
                        }
                    }
                });
                break;
            }
            // Codes 1 and 5 are accepted and ignored, so they do not reach the default branch's
            // log line.
            case 1:
            case 5: {
                break;
            }
            // Stored stack traces are submitted before the handler is installed, and the handler
            // that was current is passed to the new `CrashHandler` as its constructor argument.
            case 2:
                // crash reporter
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfo.getInstance().init(activity.getApplicationContext());
                        CrashReporter.submitStackTraces();
                        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

                        if (currentHandler != null) {
                            Log.d("DravezaLog", "current handler class=" + currentHandler.getClass().getName());
                        }

                        if (!(currentHandler instanceof CrashHandler)) {
                            // install only if the handler is not a CrashHandler already
                            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(currentHandler));
                        }
                    }
                });
                break;
            // `postCheckpoint` returns the names of checkpoints it reports as completed; each name
            // is looked up under the scenario-complete prefix, so the name "signup" uses the key
            // formed by that prefix followed by "signup".
            case 3: {
                // checkpoint
                final DravezaCheckpoint checkpoint = (DravezaCheckpoint) msg.obj;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfo.getInstance().init(activity.getApplicationContext());
                        final List<String> completedCheckpointNames = RequestClient.postCheckpoint(checkpoint);
                        SessionTracker draveza = SessionTracker.getInstance();
                        draveza.markSyncPending();

                        if (SessionTracker.mainHandler != null) {
                            SessionTracker.mainHandler.post(new Runnable() {
                                public void run() {
                                    HashMap<String, List<DravezaSurvey>> dravezaSurveyHashMap = SessionTracker.getSessionData().surveyMap;

                                    for (int i = 0; i < completedCheckpointNames.size(); i++) {
                                        String checkpointName = completedCheckpointNames.get(i);

                                        List<DravezaSurvey> surveyList = dravezaSurveyHashMap.get("$draveza_scenario_path_complete$" + checkpointName);
                                        // When no surveys are mapped for a completed checkpoint,
                                        // `handleSurveys` receives null.
                                        SessionTracker.handleSurveys(activity, surveyList);
                                    }
                                }
                            });
                        }
                    }
                });
                break;
            }
            // A survey result is only posted; no main-thread follow-up is scheduled for it.
            case 4: {
                // survey result
                final DravezaSurveyResult surveyResult = (DravezaSurveyResult) msg.obj;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfo.getInstance().init(activity.getApplicationContext());
                        RequestClient.postSurveyResult(surveyResult);
                    }
                });
                break;
            }
            // An update sends just the activity's simple name, with null screen and flow JSON,
            // unlike the delete message.
            case 6: {
                // session update
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        RequestClient.postOnlineSession("update", activity.getClass().getSimpleName(), null, null);
                    }
                });
                break;
            }
            case 7: {
                // session delete
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String appViewActivityJson = null;
                            String appViewFlowJson = null;

                            // Before serialising, encoded images are removed from screens whose
                            // unique key is in `screenshotExistViews`, or from every screen when
                            // that list is null, so image data is sent only for screens missing
                            // from a non-null list.
                            HashMap<String, DravezaScreen> screenHashMap = SessionTracker.getScreens();
                            List<String> screenshotExistViews = SessionTracker.getSessionData().screenshotExistViews;

                            for (Map.Entry<String, DravezaScreen> entry : screenHashMap.entrySet()) {
                                // remove encodedImage
                                if (screenshotExistViews == null || screenshotExistViews.contains(entry.getValue().getUniqueKey())) {
                                    entry.getValue().setEncodedImage(null);
                                }
                            }

                            Gson gson = new Gson();

                            // Either JSON string stays null when its source is null, and the post
                            // is still made with the null value.
                            if (screenHashMap != null)
                                appViewActivityJson = gson.toJson(screenHashMap);

                            List<DravezaActionFlowItem> screenFlowList = SessionTracker.getActionFlow();

                            if (screenFlowList != null)
                                appViewFlowJson = gson.toJson(screenFlowList);

                            RequestClient.postOnlineSession("delete", activity.getClass().getSimpleName(), appViewActivityJson, appViewFlowJson);
                            // The session is reset only after the post returns; any exception
                            // before this point is logged and leaves the session as it was.
                            SessionTracker.resetSession();

                        } catch (Exception e) {
                            Log.d("DravezaLog", e.toString());
                        }
                    }
                });
                break;
            }

            case 8: {
                // screenshot
                Object[] array = (Object[]) msg.obj;
                // The payload is a two-element array: the root view group to capture, then the
                // screen that receives the encoded image.
                final ViewGroup group = (ViewGroup) array[0];
                final DravezaScreen screen = (DravezaScreen) array[1];

                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The capture therefore happens at least one second after the message;
                            // an interrupt only prints its trace and the capture still goes ahead.
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        if (!screenshotInProgress) {
                            if (group != null) {
                                screenshotInProgress = true;

                                if (SessionTracker.mainHandler != null) {
                                    // Text, visibility and the drawing cache are view state, which
                                    // Android lets only the UI thread change, so the capture
                                    // itself runs on the main handler.
                                    SessionTracker.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                List<EditText> editTextList = new ArrayList<>();
                                                final List<String> editTextStrList = new ArrayList<>();
                                                List<View> sensitiveViewVisibilityList = new ArrayList<>();

                                                // The walker calls this for the views under the
                                                // group; text fields are blanked, and views whose id
                                                // is in `getViewIds()` are hidden only if they are
                                                // currently VISIBLE, so the restore step never
                                                // reveals a view that was already hidden.
                                                ViewVisitor visitor = new ViewVisitor() {
                                                    @Override
                                                    public void visit(View v) {
                                                        // remove editText value
                                                        if (v instanceof EditText) {
                                                            EditText editText = (EditText) v;

                                                            // The two lists stay index-aligned, so entry i of
                                                            // the strings is the original text of entry i of the
                                                            // fields.
                                                            editTextList.add(editText);
                                                            editTextStrList.add(editText.getText().toString());

                                                            editText.setText("");
                                                        }

                                                        if (v.getId() != View.NO_ID && v.getVisibility() == View.VISIBLE && SessionTracker.getViewIds().contains(v.getId())) {
                                                            sensitiveViewVisibilityList.add(v);
                                                            v.setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                                };

                                                ViewTreeWalker walker = ViewTreeWalker.create(visitor);
                                                walker.walk(group);

                                                // hide the sensitive views registered as view objects
                                                List<View> sensitiveList = SessionTracker.getTrackedViews();

                                                // A view that is both registered by id and tracked
                                                // as a view object is added to the restore list
                                                // once, because the second check already finds it
                                                // INVISIBLE.
                                                if (sensitiveList != null) {
                                                    for (View v : sensitiveList) {
                                                        if (v.getVisibility() == View.VISIBLE) {
                                                            sensitiveViewVisibilityList.add(v);
                                                            v.setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                                }

                                                group.setDrawingCacheEnabled(true);

                                                // The cache bitmap is copied before the cache is
                                                // disabled, since disabling it may release the
                                                // cached bitmap. A zero-sized or too large view gets
                                                // no cache, so no bitmap, and is still restored below.
                                                Bitmap cache = group.getDrawingCache();
                                                Bitmap bm = cache == null ? null : Bitmap.createBitmap(cache);

                                                group.setDrawingCacheEnabled(false);

                                                // restore text and visibility
                                                for (int i = 0; i < editTextList.size(); i++) {
                                                    // Text is restored from the saved strings in the
                                                    // same order the fields were blanked.
                                                    editTextList.get(i).setText(editTextStrList.get(i));
                                                }

                                                // Every view in this list was VISIBLE before
                                                // capture, so setting VISIBLE returns each one to
                                                // its prior state.
                                                for (View v : sensitiveViewVisibilityList) {
                                                    v.setVisibility(View.VISIBLE);
                                                }

                                                if (bm != null) {
                                                    try {
                                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                        // JPEG at quality 40 keeps the payload small, and
                                                        // `Base64.DEFAULT` wraps the encoded text into
                                                        // lines.
                                                        bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                                                        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                                                        // The image stays on the screen object until the
                                                        // delete message (7) strips it for screens already
                                                        // listed in `screenshotExistViews`.
                                                        screen.setEncodedImage(encodedImage);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                sensitiveViewVisibilityList.clear();
                                                // The flag is cleared only after the capture and
                                                // encode steps finish, which lets the next
                                                // screenshot message proceed.
                                                screenshotInProgress = false;
                                            } catch (Exception e) {
                                                Log.e("DravezaLog", e.toString());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                break;
            }

            // The touch is processed inline on this handler's thread, since the view tree must be
            // read at the moment of the event.
            case 9: {
                // touch
                final MotionEvent event = (MotionEvent) msg.obj;

                // 현재 activity 경로 가져오기
                String activityName = activity.getClass().getCanonicalName();

                // Two screen objects are fetched for the same activity and orientation: one with
                // fragment detail and one without, and clicks are mirrored to the second when the
                // first reports `isFragment()`.
                int orientation = SessionTracker.getOrientation(activity.getApplicationContext());

                DravezaScreen screenWithFragment = SessionTracker.getOrCreateScreen(activityName, orientation, true);
                final DravezaScreen screenWithoutFragment = SessionTracker.getOrCreateScreen(activityName, orientation, false);

                // ViewVisitor 를 이용하여 해당 위치에 View가 존재하는지 체크

                ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
                // Touched views are measured relative to the root, as case 11 stores positions.
                final int rootLocation[] = new int[2];
                rootView.getLocationOnScreen(rootLocation);

                // Holds the resource names of app views the touch landed on, in walk order, for
                // the input records made after the walk.
                List<String> touchedIds = new ArrayList<String>();

                ViewVisitor visitor = new ViewVisitor() {
                    @Override
                    public void visit(View v) {

                        // View groups implement `ViewParent`, so containers are skipped and only
                        // leaf views are hit-tested.
                        if (v instanceof ViewParent) {
                        } else {
                            if (v.getId() != View.NO_ID) {
                                try {
                                    // 터치 좌표가 해당 view 내에 위치하는지 따라서 Hashmap 에 적재

                                    String resourceId = v.getResources().getResourceName(v.getId());

                                    // With no screen map, identified views are neither counted nor
                                    // recorded, so a tap on them can end up marked unresponsive.
                                    if (screens != null) {
                                        // Framework views (names starting "android:") count as
                                        // responsive but are not recorded by name.
                                        if (resourceId.startsWith("android:")) {
                                            // if android default view

                                            if (isPointInView(event.getRawX(), event.getRawY(), v)) {
                                                responsiveViewCount++;
                                            }

                                        } else {
                                            if (isPointInView(event.getRawX(), event.getRawY(), v)) {
                                                // This may be null when case 11 has not stored the
                                                // view; it is read only in the scroll branch below.
                                                DravezaScreenObject obj = screenWithFragment.getObjectList().get(resourceId);

                                                int viewX, viewY;

                                                int location[] = new int[2];
                                                ScrollView sv = null;

                                                v.getLocationOnScreen(location);

                                                // The view's position is taken relative to the root
                                                // so it can be compared with what case 11 stored in
                                                // the same frame.
                                                viewX = location[0] - rootLocation[0];
                                                viewY = location[1] - rootLocation[1];

                                                // The loop starts from null, takes `v`'s parent
                                                // first and climbs at most 50 steps; for a view in a
                                                // LinearLayout inside a ScrollView it moves to the
                                                // LinearLayout, then to the ScrollView, detects it,
                                                // jumps to `rootView` and stops, so the nearest
                                                // enclosing ScrollView is used.
                                                ViewParent currentParent = null;
                                                int nowCount = 0;
                                                int maxCount = 50;
                                                boolean inScrollView = false;

                                                // walk up the parents looking for an enclosing ScrollView
                                                while (currentParent != rootView && nowCount < maxCount) {
                                                    if (currentParent instanceof ScrollView) {

                                                        inScrollView = true;
                                                        sv = (ScrollView) currentParent;
                                                    }

                                                    if (!inScrollView) {
                                                        if (currentParent == null) {
                                                            currentParent = v.getParent();
                                                        } else {
                                                            currentParent = currentParent.getParent();
                                                        }
                                                    } else {
                                                        currentParent = rootView;
                                                    }
                                                    nowCount++;
                                                }

                                                // Views outside any ScrollView are always treated as
                                                // visible here; only the scroll case is checked.
                                                boolean isPartiallyVisibleInScrollView = true;

                                                if (inScrollView) {

                                                    Rect sRect = new Rect();
                                                    sv.getHitRect(sRect);

                                                    // `getLocalVisibleRect` overwrites `sRect` with the
                                                    // visible part of `v` and returns false when none of
                                                    // it shows, so touches on a view scrolled fully out
                                                    // of sight are not counted.
                                                    if (!v.getLocalVisibleRect(sRect)) {
                                                        isPartiallyVisibleInScrollView = false;
                                                    }
                                                }

                                                if (isPartiallyVisibleInScrollView) {

                                                    if (inScrollView) {
                                                        // 터치 좌표와 요소의 좌표로부터 scrolled 값을 계산

                                                        int y = 0;
                                                        // Scroll offset is the recorded top minus the
                                                        // current top, both relative to the root. For example, recorded top
                                                        // 300 and current viewY 120 gives 180. The offset
                                                        // stays 0 while the view sits at its recorded spot.
                                                        // This needs an object already stored for
                                                        // resourceId, normally by case 11. A missing one
                                                        // throws, the catch below swallows it, and the touch
                                                        // on that view is not counted.
                                                        if (viewX != obj.getLeft() || viewY != obj.getTop()) {
                                                            y = obj.getTop() - viewY;
                                                        }

                                                        // The offset is stored per resource name even when
                                                        // it is 0, so a touch at the recorded position still
                                                        // adds an entry.
                                                        screenWithFragment.addScrolledCoordinateToHashMap(resourceId, y);
                                                    }

                                                    // Only hits that pass the visibility check are
                                                    // recorded as touched inputs.
                                                    touchedIds.add(resourceId);

                                                    // click 이벤트
                                                    screenWithFragment.addCountToHashMap(screenWithFragment.getClickCount(), resourceId);

                                                    // The fragment-free screen gets the same click only
                                                    // when the fragment-aware screen reports a fragment.
                                                    if (screenWithFragment.isFragment()) {
                                                        screenWithoutFragment.addCountToHashMap(screenWithoutFragment.getClickCount(), resourceId);
                                                    }

                                                    // A recorded app view counts toward the responsive
                                                    // total in the same way as framework or id-less
                                                    // views.
                                                    responsiveViewCount++;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // no error check
                                }
                            } else {
                                // Views without an id still make the tap responsive when hit, but
                                // leave no name to record.
                                if (isPointInView(event.getRawX(), event.getRawY(), v)) {
                                    responsiveViewCount++;
                                }
                            }
                        }
                    }
                };

                // Zeroed right before the walk so counts from an earlier touch do not carry over.
                responsiveViewCount = 0;
                ViewTreeWalker viewTreeWalker = ViewTreeWalker.create(visitor);

                viewTreeWalker.walk(rootView);

                // 터치한 자리에 타겟 엘리먼트가 존재하는지에 따라 responsive 함 판별하기
                boolean isUnresponsive = responsiveViewCount == 0;

                // An unresponsive tap adds 1 to the unresponsive key and `responsiveViewCount +
                // 1`, that is 1, to the all-click key; a tap that hit an image and a label inside
                // it adds 2 to all clicks instead.
                if (isUnresponsive) {
                    // ADD UNRESPONSIVE

                    screenWithFragment.addCountToHashMap(screenWithFragment.getClickCount(), DravezaScreen.UNRESPONSIVE_CLICK_KEY_STRING, 1);
                    screenWithFragment.addCountToHashMap(screenWithFragment.getClickCount(), DravezaScreen.ALL_CLICK_KEY_STRING, responsiveViewCount + 1);

                    // Raw screen coordinates are stored here, not root-relative ones, so they
                    // differ from the view positions recorded in case 11 by the root's offset.
                    ArrayList<Integer> coordinate = new ArrayList<Integer>();
                    coordinate.add((int) event.getRawX());
                    coordinate.add((int) event.getRawY());
                    screenWithFragment.addUnresponsiveCoordinateToList(coordinate);
                } else {
                    screenWithFragment.addCountToHashMap(screenWithFragment.getClickCount(), DravezaScreen.ALL_CLICK_KEY_STRING, responsiveViewCount);

                    ArrayList<Integer> coordinate = new ArrayList<Integer>();
                    coordinate.add((int) event.getRawX());
                    coordinate.add((int) event.getRawY());
                    screenWithFragment.addCoordinateToList(coordinate);
                }

                // Each touched app view gets its own input record with the same coordinates; when
                // none were recorded, including taps that hit only framework or id-less views, a
                // single plain tap is recorded.
                SessionTracker instance = SessionTracker.getInstance();
                if (instance != null) {
                    int index = 0;
                    if (touchedIds.size() > 0) {
                        for (; index < touchedIds.size(); ++index) {
                            instance.recordInput(screenWithFragment.getUniqueKey(),
                                    touchedIds.get(index), (int) event.getRawX(), (int) event.getRawY());
                        }
                    } else {
                        instance.recordTap(screenWithFragment.getUniqueKey(), (int) event.getRawX(), (int) event.getRawY());
                    }
                }

                break;
            }

            case 10: {
                // raw data
                final byte[] data = (byte[]) msg.obj;

                // The raw bytes are uploaded as-is on the pool, with no device-info initialisation
                // first.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        RequestClient.postScreenshot(data);
                    }
                });
                break;
            }

            // Records each identified view once per screen object, giving case 9 the reference
            // positions for its scroll offsets.
            case 11: {
                // layout change: record the position and size of the screen's views
                final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

                // The root's on-screen position is the origin for every stored view position.
                int location[] = new int[2];
                rootView.getLocationOnScreen(location);
                final int[] screenLocation = location;

                int orientation = SessionTracker.getOrientation(activity.getApplicationContext());
                final DravezaScreen screenObj = SessionTracker.getOrCreateScreen(activity.getClass().getCanonicalName(), orientation, true);

                ViewVisitor visitor = new ViewVisitor() {
                    @Override
                    public void visit(View v) {

                        // Id-less views and LinearLayout and RelativeLayout instances, including
                        // their subclasses, are skipped; other containers such as FrameLayout are
                        // recorded.
                        if (!(v instanceof LinearLayout) && !(v instanceof RelativeLayout) && v.getId() != View.NO_ID) {
                            try {
                                String resourceId = v.getResources().getResourceName(v.getId());

                                int location[] = new int[2];
                                v.getLocationOnScreen(location);

                                // For example, a view at screen (40, 260) under a root at (0, 60)
                                // is stored at (40, 200).
                                int x = location[0] - screenLocation[0];
                                int y = location[1] - screenLocation[1];

                                // Framework views are not stored, matching case 9, which never
                                // looks them up.
                                if (screens != null && !resourceId.startsWith("android:")) {

                                    // The first position seen wins: an existing entry is never
                                    // updated, so later layout passes do not move it.
                                    if (screenObj != null && !screenObj.getObjectList().containsKey(resourceId)) {
                                        String type = v.getClass().getSimpleName();
                                        Rect rect = new Rect();
                                        // Width and height come from the visible rectangle, so a
                                        // view partly clipped at first layout stores the clipped
                                        // size.
                                        v.getLocalVisibleRect(rect);
                                        int width = rect.width();
                                        int height = rect.height();

                                        // The constructor receives the type and size, then y
                                        // before x.
                                        DravezaScreenObject object = new DravezaScreenObject(resourceId, type, width, height, y, x);

                                        screenObj.getObjectList().put(resourceId, object);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                };

                ViewTreeWalker viewTreeWalker = ViewTreeWalker.create(visitor);

                viewTreeWalker.walk(rootView);
                break;
            }
            // Survey exposure is only posted; nothing is shown or updated on the main thread.
            case 12: {
                // survey exposed
                final DravezaSurvey postSurvey = (DravezaSurvey) msg.obj;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfo.getInstance().init(activity.getApplicationContext());
                        RequestClient.postSurveyExposure(postSurvey);
                    }
                });
                break;
            }

            // Tester metadata is posted on the pool in the same way as survey results.
            case 13: {
                // tester metadata
                final DravezaTesterMetaData metadata = (DravezaTesterMetaData) msg.obj;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfo.getInstance().init(activity.getApplicationContext());
                        RequestClient.postTesterMetaData(metadata);
                    }
                });
                break;
            }

            // Gestures are recorded on a pool thread, so screen objects may be updated there while
            // other messages update them on the handler thread.
            case 14: {
                // gesture
                final DravezaGesture gesture = (DravezaGesture) msg.obj;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String activityName = activity.getClass().getCanonicalName();
                            int orientation = SessionTracker.getOrientation(activity.getApplicationContext());

                            DravezaScreen screenWithFragment = SessionTracker.getOrCreateScreen(activityName, orientation, true);
                            DravezaScreen screenWithoutFragment = SessionTracker.getOrCreateScreen(activityName, orientation, false);

                            String type = "";
                            boolean isSwipe = false;

                            MotionEvent e1;
                            MotionEvent e2;

                            // Either event may be null; the coordinate list below is built only
                            // from those present.
                            e1 = gesture.getMotionEvent1();
                            e2 = gesture.getMotionEvent2();

                            // Swipe codes mark `isSwipe`; double tap and long press do not, and
                            // any other code leaves `type` empty so nothing is recorded.
                            switch (gesture.getGesture()) {
                                case DravezaGesture.GESTURE_SWIPE_UP:
                                    type = DravezaScreen.SWIPE_UP_KEY_STRING;
                                    isSwipe = true;
                                    break;
                                case DravezaGesture.GESTURE_SWIPE_DOWN:
                                    type = DravezaScreen.SWIPE_DOWN_KEY_STRING;
                                    isSwipe = true;
                                    break;
                                case DravezaGesture.GESTURE_SWIPE_LEFT:
                                    type = DravezaScreen.SWIPE_LEFT_KEY_STRING;
                                    isSwipe = true;
                                    break;
                                case DravezaGesture.GESTURE_SWIPE_RIGHT:
                                    type = DravezaScreen.SWIPE_RIGHT_KEY_STRING;
                                    isSwipe = true;
                                    break;
                                case DravezaGesture.GESTURE_DOUBLE_TAP:
                                    type = DravezaScreen.DOUBLE_TAP_KEY_STRING;
                                    break;
                                case DravezaGesture.GESTURE_LONG_PRESS:
                                    type = DravezaScreen.LONG_PRESS_KEY_STRING;
                                    break;
                            }

                            // The empty-string check works because `type` is either the literal
                            // assigned above or one of the key constants.
                            if (type != "" && screenWithFragment != null) {
                                screenWithFragment.addCountToHashMap(screenWithFragment.getGestureCount(), type);

                                if (screenWithFragment.isFragment() && screenWithoutFragment != null) {
                                    screenWithoutFragment.addCountToHashMap(screenWithoutFragment.getGestureCount(), type);
                                }

                                // Holds up to four ints: the first event's x and y, then the
                                // second's; for example, with only the second event present it
                                // holds just its x and y.
                                ArrayList<Integer> coordinate = new ArrayList<Integer>();

                                // e1
                                if (e1 != null) {
                                    // Raw screen coordinates are used, as in the touch case.
                                    coordinate.add((int) e1.getRawX());
                                    coordinate.add((int) e1.getRawY());
                                }

                                // e2
                                if (e2 != null) {
                                    coordinate.add((int) e2.getRawX());
                                    coordinate.add((int) e2.getRawY());
                                }

                                // Exactly one coordinate list is chosen: swipes go to the swipe
                                // list, and the reference comparisons below match because `type`
                                // was assigned from those same constants.
                                if (isSwipe) {
                                    screenWithFragment.addSwipeCoordinateToList(coordinate);
                                    if (screenWithFragment.isFragment() && screenWithoutFragment != null) {
                                        screenWithoutFragment.addSwipeCoordinateToList(coordinate);
                                    }
                                } else if (type == DravezaScreen.LONG_PRESS_KEY_STRING) {
                                    // Long-press coordinates are mirrored to the fragment-free
                                    // screen only when the fragment-aware one reports a fragment,
                                    // as with clicks.
                                    screenWithFragment.addLongPressCoordinateToList(coordinate);
                                    if (screenWithFragment.isFragment() && screenWithoutFragment != null) {
                                        screenWithoutFragment.addLongPressCoordinateToList(coordinate);
                                    }
                                } else if (type == DravezaScreen.DOUBLE_TAP_KEY_STRING) {
                                    screenWithFragment.addDoubleTapCoordinateToList(coordinate);
                                    if (screenWithFragment.isFragment() && screenWithoutFragment != null) {
                                        screenWithoutFragment.addDoubleTapCoordinateToList(coordinate);
                                    }
                                }

                            }
                        } catch (Exception e) {
                        }
                    }
                });

                break;
            }

            // Unknown codes are only logged and otherwise dropped.
            default:
                Log.i(ActivityEventHandler.class.getName(), "Can't handle this message");
                break;
        }
    }

    /**
     * Compares a raw screen point with the view's on-screen bounds; both use screen coordinates,
     * so no root offset is needed.
     */
    private static boolean isPointInView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);

        // The bounds test uses strict inequalities, so edges are excluded: a view at x 100 with
        // width 50 contains 120 but not 100 or 150.
        int viewX = location[0];
        int viewY = location[1];

        //point is inside view bounds
        if ((x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight()))) {
            return true;
        } else {
            return false;
        }
    }
}
