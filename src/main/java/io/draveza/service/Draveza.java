package io.draveza.service;

import android.app.Activity;
import android.view.View;

/**
 * Static entry points for the host app. Each call hands straight off to SessionTracker and adds no
 * checks of its own.
 */
public class Draveza {

    /*
     * Called when the activity is first created.
     */
    public static void activityStart(Activity parentActivity){
        SessionTracker.startActivity(parentActivity);
    }

    /*
     * Called when the activity is first created.
     */
    public static void activityStart(Activity parentActivity, String apiKey){
        // Unlike the one-argument form, this starts a session with the given API key rather than
        // only an activity.
        SessionTracker.startSession(parentActivity, apiKey);
    }

    /*
     * Called when the activity is closed.
     */
    
    public static void activityStop(Activity parentActivity)
    {
        SessionTracker.stopActivity(parentActivity);
    }

    /*
     * Called when a subview tracking starts
     */
    public static void openSubview(String name) {
        SessionTracker.startSubview(name);
    }

    /*
     * Called when a subview tracking ends
     */
    public static void closeSubview() {
        SessionTracker.endSubview();
    }

    /*
     * To manually set the session end time
     */
    public static void setSessionEndTime(int second){
        // Passes the number through unchanged to SessionTracker.setSessionTimeout.
        SessionTracker.setSessionTimeout(second);
    }

    /*
     *  Marks a view as sensitive
     */
    public static void makeViewSensitive(View view) {
        SessionTracker.trackView(view);
    }

    /**
     * Id-based form for views that are not at hand as objects.
     */
    public static void makeViewSensitive(int id) {
        SessionTracker.trackViewId(id);
    }
}
