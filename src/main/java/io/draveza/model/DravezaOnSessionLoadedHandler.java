/*
 * Callback interface that receives an Activity when onSessionLoaded is called.
 */
package io.draveza.model;

import android.app.Activity;

public interface DravezaOnSessionLoadedHandler {

    public void onSessionLoaded(Activity activity);
}
