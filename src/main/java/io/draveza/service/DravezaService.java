/*
 * Android service that drives the bubble UI from a background HandlerThread. onCreate stops the
 * service when no running process has the package's name. Otherwise it starts the thread and, on
 * that thread, builds the BubbleController from the WindowManager. onStartCommand turns the
 * intent's oper extra into a Message for ServiceHandler, which maps what codes 1 to 4 onto show,
 * hide, state change and survey loading. This keeps those controller calls on the handler thread.
 * onDestroy releases the controller and quits the looper from that same thread.
 */
package io.draveza.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;

import io.draveza.model.DravezaSurvey;
import io.draveza.service.bubble.BubbleController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DravezaService extends Service {

    /**
     * Null when the process check stopped the service and after onDestroy. sendToHandler tests it
     * before every send.
     */
    private ServiceHandler serviceHandler;

    private WindowManager windowManager;
    private BubbleController bubbleController;

    /**
     * Static, so it outlives any one instance. It is null until the first onCreate, then holds
     * this class's name.
     */
    private static String lastTag = null;


    public DravezaService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastTag = DravezaService.class.getName();
        // This is the BubbleController in io.draveza.service, a different class from the imported
        // bubble-package one used below. It gets this service as its context before the process
        // check runs.
        io.draveza.service.BubbleController.getInstance().context = this;

        Log.i("BubbleUIService", "onCreate (DravezaService)");

        Log.i("BubbleUIService", "Parent Package (DravezaService) : " + this.getPackageName());

        // Scans the running processes for one named exactly as the package. If none matches, no
        // handler is made, and commands that still arrive are dropped by sendToHandler.
        if (!isProcessRunning(this, this.getPackageName())) {
            Log.i("BubbleUIService", "!isRunningProcess(DravezaService) : " + this.getPackageName());
            stopSelf();
        }else {

            if (serviceHandler == null) {
                HandlerThread thread = new HandlerThread("__BubbleUIThread",
                        Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();

                Looper mServiceLooper = thread.getLooper();
                serviceHandler = new ServiceHandler(mServiceLooper);

                // Queued before any message can be sent, so by the time a later message is handled
                // on this looper, bubbleController is already set.
                serviceHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        bubbleController = new BubbleController(windowManager, DravezaService.this);
                    }
                });


            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BubbleUIService", "onStartCommand (DravezaService)");

        // A null intent only stops the service.
        if (intent == null) {
            stopSelf();
        }else {
            if (intent.hasExtra("oper")) {
                // NOHIDEUI acts at once on the caller's thread. Every other oper is passed on
                // through the handler.
                if (intent.getExtras().get("oper").equals("NOHIDEUI")) {
                    io.draveza.service.BubbleController.getInstance().setHideUi(false);
                } else if (intent.getExtras().get("oper").equals("VIEW")) {
                    Message message = new Message();
                    // getInt gives 0 when what is missing, and 0 matches no case in
                    // ServiceHandler, so the message does nothing.
                    message.what = intent.getExtras().getInt("what");
                    sendToHandler(message);
                } else if (intent.getExtras().get("oper").equals("SETMODE")) {
                    Message message = new Message();
                    // Both values default to -1. arg1 is used only when what is 4, where it goes
                    // to setBubbleState.
                    message.what = intent.getIntExtra("what", -1);
                    message.arg1 = intent.getIntExtra("code", -1);
                    sendToHandler(message);
                } else if (intent.getExtras().get("oper").equals("SHOWSURVEY")) {
                    Message message = new Message();
                    message.what = intent.getExtras().getInt("what");
                    // The whole extras bundle travels with the message. The handler reads the
                    // survey JSON from key arg1 and the result JSON from key arg2.
                    message.setData(intent.getExtras());
                    sendToHandler(message);
                }
            }
        }


        // Not sticky: if the system kills the process, the service is not recreated until a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    public static String getLastTag() {
        return lastTag;
    }

    /**
     * Bound to the HandlerThread's looper. Codes: 1 shows, 2 hides, 4 sets the state from arg1,
     * and 3 loads surveys from the data bundle. Any other code is ignored.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            Log.i("BubbleUIService", "Call Event handler :"+msg.what);
            switch (msg.what) {
                case 1:
                    DravezaService.this.showBubble();
                    break;
                case 2:
                    DravezaService.this.hideBubble();
                    break;
                case 4:
                    DravezaService.this.setBubbleState(msg.arg1);
                    break;
                case 3:
                    // The Gson parsing in loadSurveys runs here on the handler thread, not on the
                    // thread that sent the intent.
                    DravezaService.this.loadSurveys(msg.getData().getString("arg1"), msg.getData().getString("arg2"));
                default:
                    break;
            }

        }
    }

    public final void showBubble() {
        bubbleController.show();
    }
    public final void hideBubble() {
        bubbleController.hide();
    }
    public final void setBubbleState(int state) {
        bubbleController.setState(state);
    }
    public final void loadSurveys(String surveysJsonString, String postResultJsonString) {
        Gson parser = new Gson();
        parser.fromJson(surveysJsonString, DravezaSurvey.class);
        // The result JSON is optional and is parsed only when present.
        if (postResultJsonString!=null) {
            new ArrayList<DravezaSurvey>(Arrays.asList(parser.fromJson(postResultJsonString, DravezaSurvey[].class)));
        }

        // Uses the same path as message 4, which leaves the controller in state 3.
        this.setBubbleState(3);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("BubbleUIService", "onDestroy (DravezaService)");

        // The handler is never created when onCreate stopped the service early
        if (serviceHandler != null) {
            // The controller is released on the handler thread, the only one that uses it, ahead
            // of any queued message. Quitting the looper then ends the HandlerThread. Messages
            // still queued are not handled.
            final Looper looper = serviceHandler.getLooper();
            serviceHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    if (bubbleController != null)
                        bubbleController.release();
                    looper.quit();
                }
            });
            // Cleared at once, so commands that arrive after destroy are dropped even before the
            // queued release has run.
            serviceHandler = null;
        }
    }

    private static boolean isProcessRunning(Context context, String procName) {

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                .getRunningAppProcesses();
        boolean isRunning = false;
        // Every entry is checked, and a single exact name match is enough to return true.
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(procName)) {
                isRunning = true;
            }
        }

        return isRunning;
    }

    private void sendToHandler(Message msg) {
        Log.i("BubbleUIService", "ServiceManager.callMessage() : handler="+serviceHandler);

        // With no handler, the message is dropped silently and nothing is queued for later.
        if (serviceHandler != null) {

            serviceHandler.sendMessage(msg);
        }
    }
}
