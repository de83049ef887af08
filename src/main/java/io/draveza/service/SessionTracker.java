/*
 * Records a usage session from activity start/stop and subview calls. It builds a map of screens
 * keyed by orientation, activity and optional subview, counts transitions between them,
 * accumulates time spent, and appends items to an action flow list. The first start creates a
 * singleton and runs setupSession, which builds session data, a request client, handlers on a
 * background HandlerThread and on the main looper, and attaches a GestureOverlay to the activity's
 * root view; a new activity reruns setup. Numbered events go to the background handler through
 * postEvent and postObject, and a SessionTimer calls endSession(false) on timeout.
 */
package io.draveza.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import io.draveza.model.DravezaActionFlowItem;
import io.draveza.model.DravezaMetadataKeyType;
import io.draveza.model.DravezaOnSessionLoadedHandler;
import io.draveza.model.DravezaScreen;
import io.draveza.model.DravezaSurvey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public final class SessionTracker
{
  /**
   * The thread is started in the static block so setupSession can take its looper.
   */
  private static final HandlerThread handlerThread = new HandlerThread(ActivityEventHandler.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
  static boolean initialized = false;
  static HashMap<DravezaMetadataKeyType, Object> metadata = new HashMap();
  /**
   * Both handlers are rebuilt on every setupSession: backgroundHandler on handlerThread's looper,
   * mainHandler on the main looper.
   */
  static Handler mainHandler;
  static Handler backgroundHandler;
  static OverlayView habitView;
  static DravezaOnSessionLoadedHandler sessionLoadedHandler;

  static FailedRequestDbHelper failedRequestDbHelper;

  private static SessionTracker instance;
  private Activity activity;
  private SessionData sessionData;
  public String apiKey;
  /**
   * sessionStarted makes the start event and the session_count increment happen once per session;
   * resetSession clears it and syncPending.
   */
  private boolean sessionStarted = false;
  private boolean syncPending = false;

  /**
   * Screens are keyed as built by getOrCreateScreen. Together with the action flow they are kept
   * across activity changes and replaced only by resetSession.
   */
  HashMap<String, DravezaScreen> screens;
  List<DravezaActionFlowItem> actionFlow;
  static SessionTimer sessionTimer;

  private boolean overlayAttached = false;
  private boolean setupDone = false;

  private RequestClient requestClient;
  private GestureOverlay overlay;
  View.OnTouchListener touchListener;

  TreeSet<Integer> viewIds;
  List<View> trackedViews;

  private boolean paused = false;
  private String currentActivityName = "";
  private String previousActivityName = "";
  private String currentScreenKey = "";
  /**
   * Orientation that currentActivityName was last started in.
   */
  private int orientation = Configuration.ORIENTATION_PORTRAIT;
  private String currentSubviewName = "";

  /**
   * Start of the open activity and subview spans in epoch ms; 0 means no span is open, so
   * accumulateDuration adds nothing.
   */
  private long sessionStartTime = 0L;
  private long fragmentStartTime = 0L;

  /**
   * Stored by setSessionTimeout in milliseconds.
   */
  public Integer timeoutMillis = Integer.valueOf(10000);

  private List<String> checkpointQueue;

  static
  {
    handlerThread.start();
    initialized = false;
  }

  private SessionTracker(Activity activity, String apiKey) {
    this.activity = activity;
    this.apiKey = apiKey;

    DeviceInfo.getInstance().apiKey = this.apiKey;
  }

  public static DravezaOnSessionLoadedHandler getSessionLoadedHandler()
  {
    return sessionLoadedHandler;
  }

  /**
   * startActivity : 엑티비티 시작 했을 때, 세션 시작 , api key 는 manifest에서 읽어옴
   */
  public static void startActivity(Activity activity) {
    // A null key makes startSession read the "dravezaApiKey" meta-data from the manifest.
    startSession(activity, (String)null);
  }

  /**
   * startSession : 엑티비티 시작 했을 때, 세션 시작
   */
  public static void startSession(Activity activity, String apiKey) {
    // The timer is made once and told about each started activity before any session work.
    ensureSessionTimer();
    if (sessionTimer != null) {
      sessionTimer.register(activity);
    }

    Log.i("ClickpathLog", "activityStart called with api_key:" + apiKey);

    String currentActivity = activity.getClass().getCanonicalName();
    SessionTracker tracker;
    if (apiKey != null)
      tracker = initSession(activity, apiKey);
    else {
      tracker = initFromManifest(activity);
    }

    // Read now but stored only after the transition, so the next start can find this screen in the
    // orientation it was shown in.
    int orientation = getOrientation(activity.getApplicationContext());
    if (tracker != null) {
      // Clearing the subview first means both screens below are looked up without a subview
      // suffix.
      tracker.currentSubviewName = "";
      // Only the first start after creation or resetSession posts event 0 and bumps session_count,
      // and only with a non-empty key. Without a key the flag is still set, so later starts in
      // this session do not retry.
      if (!tracker.sessionStarted) {
        tracker.sessionStarted = true;
        if ((tracker.apiKey != null) && (tracker.apiKey.length() > 0)) {
          tracker.syncPending = false;
          postEvent(0);

          SharedPreferences pref = tracker.activity.getSharedPreferences("io.draveza.sharedpreference", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = pref.edit();
          editor.putInt("session_count", tracker.getSessionCount() + 1);
          editor.commit();
        }
      }

      // Drops tracked views that belong to a previous activity before the new screen is recorded.
      removeDetachedViews();
      DravezaScreen fromScreen;
      DravezaScreen toScreen;
      if ((tracker.currentActivityName != null) && (!tracker.currentActivityName.equals(""))) {
        // The previous activity is looked up in the orientation it was shown in.
        fromScreen = getOrCreateScreen(tracker.currentActivityName, tracker.orientation, true);
        toScreen = getOrCreateScreen(currentActivity, orientation, true);
      }
      else
      {
        // With no current activity, at first launch or after endSession, the transition starts
        // from the launch pseudo-screen, which is keyed without orientation.
        fromScreen = getOrCreateScreen(DravezaScreen.APP_LAUNCH_STRING, Configuration.ORIENTATION_PORTRAIT, true);
        toScreen = getOrCreateScreen(currentActivity, orientation, true);
      }

      tracker.recordTransition(fromScreen, toScreen);

      // Set only when zero, at first start or after endSession. After a normal stop,
      // accumulateDuration has already moved it to the stop time, so this activity's time counts
      // from then.
      if (tracker.sessionStartTime == 0L) {
        tracker.sessionStartTime = System.currentTimeMillis();
      }
      tracker.currentActivityName = currentActivity;
      tracker.orientation = orientation;
      // Swipes from GestureOverlay are recorded under this key.
      tracker.currentScreenKey = toScreen.getUniqueKey();
    }
  }

  public static void stopActivity(Activity activity) {
    ensureSessionTimer();
    if (sessionTimer != null) {
      sessionTimer.unregister(activity);
    }
    SharedPreferences sharedPre = activity.getSharedPreferences("io.draveza.sharedpreference", Context.MODE_PRIVATE);
    sharedPre.getBoolean("is_participant", false);

    SessionTracker tracker = getInstance();
    String currentActivity = activity.getClass().getCanonicalName();
    if (tracker != null) {
      int orientation = getOrientation(activity.getApplicationContext());
      // Banks the activity span and, if a subview is open, the subview span on their screens,
      // moving both start times to now.
      tracker.accumulateDuration(currentActivity, orientation, false);
      if (!"".equals(tracker.currentSubviewName))
        tracker.accumulateDuration(currentActivity, orientation, true);
    }
  }

  public static void startSubview(String viewName)
  {
    switchSubview(viewName);
  }

  public static void endSubview() {
    switchSubview("");
  }

  /**
   * Does nothing before the first session start.
   */
  private static void switchSubview(String subviewName) {
    if (instance != null) {
      String currentActivity = instance.activity.getClass().getCanonicalName();
      int orientation = getOrientation(instance.activity.getApplicationContext());

      DravezaScreen fromScreen, toScreen;
      // Leaving a subview banks its time and uses the subview screen as the source; with none
      // open, the source is the plain activity screen. The target takes the new name, so an empty
      // name leads back to the plain activity screen. Example: portrait activity A going from
      // subview list to detail moves from the A-plus-list key to the A-plus-detail key.
      if ((instance.currentSubviewName != null) && (!instance.currentSubviewName.equals(""))) {
        instance.accumulateDuration(currentActivity, orientation, true);

        fromScreen = getOrCreateScreen(currentActivity, orientation, true);
        instance.currentSubviewName = subviewName;
        toScreen = getOrCreateScreen(currentActivity, orientation, true);
      }
      else
      {
        fromScreen = getOrCreateScreen(currentActivity, orientation, false);
        instance.currentSubviewName = subviewName;
        toScreen = getOrCreateScreen(currentActivity, orientation, true);
      }

      instance.recordTransition(fromScreen, toScreen);

      // The new subview's time counts from now, not from when the last one closed.
      instance.fragmentStartTime = System.currentTimeMillis();
    }
  }

  /**
   * initFromManifest() : manifest.xml 파일에 등록된 api key 값을 인식하여 initSession() 에 api key 값을 전달함
   */
  private static SessionTracker initFromManifest(Activity activity) {
    String apiKey = null;
    try {
    	// If the package lookup fails, the key stays null and initSession still runs with null.
    	// With no meta-data at all, the key also stays null.
    	Bundle metaData = activity.getPackageManager().
    			getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
    	if (metaData != null)
    		apiKey = (String) metaData.get("dravezaApiKey");
    } catch (PackageManager.NameNotFoundException e) {
    	e.printStackTrace();
    	Log.e("ClickpathLog", "Clickpath Api key is not set in AndroidManifest.xml!");
    }
    return initSession(activity, apiKey);
  }

  static SessionTracker getInstance() {
    return instance;
  }

  /**
   * initSession : 처음 생성하는 것이면 새로 만들고, 엑티비티가 바뀌었으면 다시 설정함
   */
  private static SessionTracker initSession(Activity activity, String passedApiKey) {
    // A new instance runs setup and then starts crash reporting, which needs the backgroundHandler
    // that setup creates. The same activity only updates a passed key. A different activity is
    // swapped in, keeps the old key unless one is passed, and has setupDone cleared so setup runs
    // again.
    if (instance == null) {
      instance = new SessionTracker(activity, passedApiKey);
      setupSession();

      CrashReporter.init(activity.getApplicationContext(), "https://beta-api.clickpath.example/app_crashes.json", backgroundHandler);
    } else if (instance.activity.equals(activity)) {
      if (passedApiKey != null) {
        instance.apiKey = passedApiKey;
      }
    }
    else {
      instance.activity = activity;
      if (passedApiKey != null) {
        instance.apiKey = passedApiKey;
      }
      instance.setupDone = false;

      setupSession();
    }

    return instance;
  }

  /**
   * Needs an existing instance. A crash routes through the crash pseudo-screen to quit; otherwise
   * the source goes straight to quit. If an earlier end already cleared the name, the previous
   * name is used as the source.
   */
  static void endSession(boolean isCrashed)
  {
    if (isCrashed) {
      instance.recordTransition(getOrCreateScreen("".equals(instance.currentActivityName) ? instance.previousActivityName : instance.currentActivityName, instance.orientation, true), getOrCreateScreen(DravezaScreen.APP_CRASH_STRING, Configuration.ORIENTATION_PORTRAIT, true));

      instance.recordTransition(getOrCreateScreen(DravezaScreen.APP_CRASH_STRING, Configuration.ORIENTATION_PORTRAIT, true), getOrCreateScreen(DravezaScreen.APP_QUIT_STRING, Configuration.ORIENTATION_PORTRAIT, true));
    }
    else
    {
      instance.recordTransition(getOrCreateScreen("".equals(instance.currentActivityName) ? instance.previousActivityName : instance.currentActivityName, instance.orientation, true), getOrCreateScreen(DravezaScreen.APP_QUIT_STRING, Configuration.ORIENTATION_PORTRAIT, true));
    }

    postEvent(7);

    // Clearing the name and zeroing the start time make the next startSession begin from the
    // launch screen and restart the span clock; sessionStarted is left as it is.
    instance.previousActivityName = instance.currentActivityName;
    instance.currentActivityName = "";
    instance.sessionStartTime = 0L;
    instance.orientation = Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * Runs once until setupDone is cleared. Collections are only created when missing, so screens,
   * the action flow and tracked views survive an activity change. The checkpoint queue, both
   * handlers, the failed-request helper, the overlay view and the gesture overlay are rebuilt.
   */
  private static void setupSession()
  {
    if (!instance.setupDone)
    {
      if (instance.sessionData == null)
      {
        instance.sessionData = new SessionData();
      }

      if (instance.requestClient == null)
      {
        instance.requestClient = new RequestClient(instance.sessionData);
      }

      if (instance.screens == null) {
        instance.screens = new HashMap<String, DravezaScreen>();
      }
      if (instance.actionFlow == null)
      {
        instance.actionFlow = new ArrayList<DravezaActionFlowItem>(50);
      }
      if (instance.viewIds == null)
      {
        instance.viewIds = new TreeSet<Integer>();
      }

      if (instance.trackedViews == null)
      {
        instance.trackedViews = new ArrayList<View>(20);
      }

      instance.checkpointQueue = new ArrayList<String>();

      if (instance.overlay != null)
      {
        // Removed from the root it was added to, that of the previous activity.
        ViewGroup rootView = (ViewGroup) instance.overlay.getRootView();
        rootView.removeView(instance.overlay);
      }

      // With both cleared, the attach block below always builds a new overlay for the current
      // activity.
      instance.overlay = null;
      instance.overlayAttached = false;
      instance.touchListener = null;
      instance.setupDone = true;

      Activity activity = instance.activity;
      backgroundHandler = new ActivityEventHandler(activity, handlerThread.getLooper());
      mainHandler = new Handler(Looper.getMainLooper());

      failedRequestDbHelper = new FailedRequestDbHelper(activity.getApplicationContext());

      habitView = new OverlayView(activity);

      if (!instance.overlayAttached) {
        // The overlay is added as the last child of the content's root, so it is drawn over the
        // content and receives touches first.
        ViewGroup rootView = (ViewGroup)activity.findViewById(android.R.id.content).getRootView();
        if (instance.overlay != null) {
          rootView.removeView(instance.overlay);
        }

        Context context = activity.getApplicationContext();
        // It is built with the application context and sends gestures to the new
        // backgroundHandler.
        instance.overlay = new GestureOverlay(context, rootView, backgroundHandler);
        rootView.addView(instance.overlay);
        instance.overlayAttached = true;
      }

      instance.setupDone = true;
    }
  }

  /**
   * Static synchronized locks the class, so concurrent first callers create a single timer; its
   * timeout ends the session as a normal quit.
   */
  private static synchronized void ensureSessionTimer()
  {
    if (sessionTimer == null) {
      sessionTimer = new SessionTimer(new TimeoutListener() {
        @Override
        public final void onTimeout() {
          SessionTracker.endSession(false);
        }
      });
    }
  }

  /**
   * Returns early when the activity is finishing or the list is null or empty. The
   * is_visible_survey preference, default 0, picks the case. A value other than 0 or 1 returns
   * without touching the overlay view, while 0 and 1 clear its survey if the view is set.
   */
  static void handleSurveys(final Activity activity, List<DravezaSurvey> surveys)
  {
    if (activity.isFinishing()) {
      return;
    }

    if ((surveys == null) || (surveys.size() <= 0)) {
      return;
    }

    switch (activity.getSharedPreferences("io.draveza.sharedpreference", Context.MODE_PRIVATE).
        getInt("is_visible_survey", 0))
    {
    case 1:
      surveys.get(0);
      if (surveys.size() > 1) {
        surveys.subList(1, surveys.size());
      }
      break;
    case 0:
      DravezaSurvey survey = instance.sessionData.survey;
      break;
    default:
      return;
    }

    if (habitView != null) {
      habitView.survey = null;
    }
  }

  /**
   * handleMessage is called directly, so the work runs on the caller's thread rather than on
   * handlerThread. setupSession must already have created backgroundHandler.
   */
  static void postEvent(int what)
  {
    backgroundHandler.handleMessage(backgroundHandler.obtainMessage(what));
  }

  static void postObject(Object obj) {
    // Always uses what 8. getOrCreateScreen sends an Object array of root view and screen through
    // here for a screenshot.
    backgroundHandler.handleMessage(backgroundHandler.obtainMessage(8, obj));
  }

  final void markSyncPending() {
    this.syncPending = true;}

  /**
   * Unlike getScreens, these two assume an instance exists.
   */
  static RequestClient getRequestClient() {
    return instance.requestClient;
  }

  static SessionData getSessionData() {
    return instance.sessionData;
  }

  static HashMap<String, DravezaScreen> getScreens() {
    if (instance == null)
    {
      return null;
    }

    return instance.screens;
  }

  static List<DravezaActionFlowItem> getActionFlow() {
    if (instance == null)
    {
      return null;
    }

    return instance.actionFlow;
  }

  /**
   * Empties screens and the action flow and clears both flags, so the next startSession posts
   * event 0 and counts a session again. Activity names and times are kept.
   */
  static void resetSession() {
    if (instance != null) {
      instance.screens = new HashMap<String, DravezaScreen>();
    }
    if (instance != null) {
      instance.actionFlow = new ArrayList<DravezaActionFlowItem>();
    }
    if (instance != null) {
      instance.sessionStarted = false;
      instance.syncPending = false;
    }
  }

  public final List<String> getCheckpointQueue() {
	  return this.checkpointQueue;
  }

  public final void setCheckpointQueue(List<String> passedCheckpointQueue) {
	  this.checkpointQueue = passedCheckpointQueue;
  }

  static FailedRequestDbHelper getFailedRequestDbHelper()
  {
    return failedRequestDbHelper;
  }

  /**
   * 0 when never written; startSession stores this value plus one.
   */
  final int getSessionCount() {
    return this.activity.getSharedPreferences("io.draveza.sharedpreference", Context.MODE_PRIVATE).getInt("session_count", 0);
  }

  public static void setSessionLoadedHandler(DravezaOnSessionLoadedHandler handler)
  {
    sessionLoadedHandler = handler;
  }

  public static void setHabitView(OverlayView overlayView)
  {
    habitView = overlayView;
  }

  public static OverlayView getHabitView() {
    return habitView;
  }

  /**
   * recordTransition() : 화면전환 정보를 기록함
   *
   */
  private void recordTransition(DravezaScreen from, DravezaScreen to)
  {
    // Adds one to from's outgoing count for to's name and to to's incoming count for from's name,
    // using the subview-qualified name for subview screens. It then appends a flow item with the
    // orientation read now, and does nothing before setup creates screens.
    if (this.screens != null)
    {
      String toActivityName;
      String fromActivityName;

      if (to.isFragment())
        toActivityName  = to.getUniqueNameWithFragment();
      else
        toActivityName  = to.getUniqueName();

      if (from.isFragment())
        fromActivityName  = from.getUniqueNameWithFragment();
      else
        fromActivityName  = from.getUniqueName();

      DravezaScreen.addCountToHashMap(from.getTo(), toActivityName);
      DravezaScreen.addCountToHashMap(to.getFrom(), fromActivityName);

      int orientation = getOrientation(this.activity.getApplicationContext());
      addActionFlowItem(new DravezaActionFlowItem(toActivityName, orientation));
    }
  }

  /**
   * Null or empty names get a fresh screen that is not stored. Launch, quit and crash are keyed by
   * name alone. Other names get the landscape prefix, or the portrait prefix for any other
   * orientation, plus a delimiter and the subview name when isAddSubViewName is set and a subview
   * is open. Example: landscape a.B with subview list gives landscape prefix, a.B, delimiter,
   * list.
   */
  static DravezaScreen getOrCreateScreen(String activityName, int orientation, boolean isAddSubViewName)
  {
    boolean isOrientationScreen = false;
    DravezaScreen screen = null;

    if ((activityName == null) || (activityName.equals(""))) {
      return new DravezaScreen(activityName, activityName);
    }

    String screenKey = activityName;
    if ((!activityName.equals(DravezaScreen.APP_LAUNCH_STRING)) &&
      (!activityName.equals(DravezaScreen.APP_QUIT_STRING))   &&
      (!activityName.equals(DravezaScreen.APP_CRASH_STRING)))
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
          screenKey = DravezaScreen.landscapeOrientationStr + screenKey;
          isOrientationScreen = true;
        }
        else {
          screenKey = DravezaScreen.portraitOrientationStr + screenKey;
          isOrientationScreen = true;
        }
    }

    // Without an instance, a non-empty name returns null.
    if (instance != null) {
      boolean isFragment = false;
      if ((instance.currentSubviewName != null) && (!"".equals(instance.currentSubviewName)) && (isOrientationScreen) && (isAddSubViewName)) {
        screenKey = screenKey + DravezaScreen.FRAGMENT_DELIMITER + instance.currentSubviewName;
        isFragment = true;
      }

      if (!instance.screens.containsKey(screenKey)) {
        screen = new DravezaScreen(activityName, screenKey);
        instance.screens.put(screenKey, screen);

        // Only new activity screens schedule a screenshot and event 11. A screenshot is skipped if
        // sessionData lists the key or the screen already has an image. Both jobs are posted to the
        // root view so they run after pending UI work.
        if (isOrientationScreen) {
          boolean isTakeScreenshot;
          List<String> screenshotExistViews = instance.sessionData.screenshotExistViews;
          if ((screenshotExistViews != null) && (screenshotExistViews.contains(screen.getUniqueKey())))
            isTakeScreenshot = false;
          else {
            isTakeScreenshot = true;
          }
          if (screen.getEncodedImage() != null) {
            isTakeScreenshot = false;
          }
          final ViewGroup rootView = (ViewGroup)instance.activity.findViewById(android.R.id.content).getRootView();

          if (isTakeScreenshot) {
            final Object[] params = { rootView, screen };
            Runnable screenshotRunnable = new Runnable()
            {
              @Override
              public final void run()
              {
                Log.i("ClickpathLog", "screenshot");
                SessionTracker.postObject(params);
              }
            };
            rootView.post(screenshotRunnable);
          }

          // Size is read at creation, before the posted work runs, so it is 0 if the root has not
          // been laid out yet.
          screen.setWidth(rootView.getWidth());
          screen.setHeight(rootView.getHeight());

          if (isFragment) {
            screen.setFragment(isFragment);
            screen.setFragmentName(instance.currentSubviewName);
          }

          Runnable  postRunnable = new Runnable()
          {
            @Override
            public final void run()
            {
              SessionTracker.postEvent(11);
            }
          };

          rootView.post(postRunnable);
        }
      }
      else {
        screen = instance.screens.get(screenKey);
      }

      // The activity name is rewritten on every lookup, for new and existing screens alike.
      screen.setActivityName(activityName);
    }

    return screen;
  }

  /**
   * recordSwipe() : 스와이핑 정보를 기록함
   *
   */
  public final void recordSwipe(String activityName, int x1, int y1, int x2, int y2, int direction)
  {
    addActionFlowItem(new DravezaActionFlowItem(activityName, x1, y1, x2, y2, direction));
  }

  /**
   * recordTap() : 탭 정보를 기록함
   *
   */
  public final void recordTap(String activityName, int x, int y)
  {
    addActionFlowItem(new DravezaActionFlowItem(activityName, x, y));
  }

  /**
   * recordInput() : id 와 좌표 정보를 기록함
   *
   */
  public final void recordInput(String activityName, String id, int x, int y)
  {
    addActionFlowItem(new DravezaActionFlowItem(activityName, id, x, y));
  }

  /**
   * Items are dropped while no flow list exists, before setup.
   */
  private void addActionFlowItem(DravezaActionFlowItem item) {
    if (this.actionFlow != null)
      this.actionFlow.add(item);
  }

  /**
   * Both track calls are ignored before the first setup; the TreeSet drops duplicate ids and keeps
   * them in ascending order.
   */
  public static void trackView(View view)
  {
    if ((instance != null) && (instance.trackedViews != null)) {
      instance.trackedViews.add(view);
    }
  }

  public static void trackViewId(int viewId) {
    if ((instance != null) && (instance.viewIds != null)) {
      instance.viewIds.add(Integer.valueOf(viewId));
    }
  }

  /**
   * Removes views whose context is not the current activity object. index is stepped back after
   * each removal so the element shifted into that slot is checked. Example: [x, y, z] with only y
   * from the current activity removes x, rechecks index 0 (y, kept), then removes z.
   */
  private static void removeDetachedViews() {
    if ((instance == null) || (instance.trackedViews == null)) {
      return;
    }

    List<View> views = instance.trackedViews;

    for (int index = 0; index < views.size(); index++) {
      View view = views.get(index);

      Log.d("ClickpathLog", "1" + view.toString());

      if (instance.activity != view.getContext()) {
        views.remove(index);
        index--;
      }
    }
  }

  /**
   * accumulateDuration() : 액티비티별로 사용자가 머문 시간을 정산함
   *
   */
  private void accumulateDuration(String activityName, int orientation, boolean isFragment)
  {
    // Adds now minus the selected start time to the screen's duration and moves that start to now,
    // so back-to-back calls never count an interval twice; a zero start adds nothing and stays
    // zero. isFragment picks the subview clock and the subview-suffixed screen. Example: start
    // 10000 and now 25000 adds 15000 ms and sets the start to 25000.
    if (this.screens != null)
    {
      long endTime = System.currentTimeMillis();
      long duration = 0L;
      if (isFragment) {
        if (this.fragmentStartTime == 0L) {
          duration = 0L;
        } else {
          duration = endTime - this.fragmentStartTime;
          this.fragmentStartTime = endTime;
        }
      }
      else if (this.sessionStartTime == 0L) {
        duration = 0L;
      } else {
        duration = endTime - this.sessionStartTime;
        this.sessionStartTime = endTime;
      }

      DravezaScreen screen = getOrCreateScreen(activityName, orientation, isFragment);
      if (screen != null)
        screen.setDuration(screen.getDuration() + duration);
    }
  }

  static int getOrientation(Context context)
  {
    return context.getResources().getConfiguration().orientation;
  }

  public final String getCurrentScreenKey() {
    return this.currentScreenKey;
  }

  public static void setSessionTimeout(int second)
  {
    if (instance != null) {
      // No effect before a session exists; for example, 3600 seconds is stored as 3600000.
      instance.timeoutMillis = Integer.valueOf(second * 1000);
    }
  }

  /**
   * Both getters return null before the first session and otherwise return the tracker's own
   * collections.
   */
  public static List<View> getTrackedViews() {
    if (instance != null) {
      return instance.trackedViews;
    }
    return null;
  }

  public static TreeSet<Integer> getViewIds() {
    if (instance != null) {
      return instance.viewIds;
    }
    return null;
  }
}
