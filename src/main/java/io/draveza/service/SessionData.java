package io.draveza.service;

import io.draveza.model.DravezaSurvey;

import java.util.HashMap;
import java.util.List;

/**
 * What the server gave the current session: its id and access token, the screens whose
 * screenshots it already holds, and the surveys to offer.
 */
public final class SessionData {
    String sessionId;
    String accessToken;
    List<String> screenshotExistViews;
    DravezaSurvey survey;
    HashMap<String, List<DravezaSurvey>> surveyMap = new HashMap<String, List<DravezaSurvey>>();
}
