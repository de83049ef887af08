/*
 * Callback interface with two no-argument hooks, one for survey open and one for survey close.
 */
package io.draveza.model;

public interface DravezaOnSurveyHandler {
    public void onSurveyOpened();
    public void onSurveyClosed();
}
