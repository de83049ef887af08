package io.draveza.model;

import a.a.a.a.b;

import io.draveza.service.TimeUtils;

/**
 * Answer to one survey, tied to it by surveyId. Times are kept as strings.
 */
public class DravezaSurveyResult {
    @b(a = "surveyId")
    int resultSurveyId;
    @b(a = "result")
    String resultValue;
    @b(a = "startTime")
    String resultStartTime;
    @b(a = "deviceTime")
    String resultDeviceTime;
    @b(a = "etc")
    String resultEtcValue;

    public int getSurveyId() {
        return resultSurveyId;
    }

    public void setSurveyId(int surveyId) {
        this.resultSurveyId = surveyId;
    }

    public String getResult() {
        return resultValue;
    }

    public void setResult(String result) {
        this.resultValue = result;
    }

    public String getEtc() {
        return resultEtcValue;
    }

    public void setEtc(String etc) {
        this.resultEtcValue = etc;
    }

    public String getDeviceTime() {
        return resultDeviceTime;
    }

    public void setDeviceTime(String deviceTime) {
        this.resultDeviceTime = deviceTime;
    }

    /**
     * Millisecond overload. It stores TimeUtils.formatUtcCompact of the value, the same conversion
     * DravezaSurvey uses.
     */
    public void setDeviceTime(long deviceTime) {
        this.resultDeviceTime = TimeUtils.formatUtcCompact(deviceTime);
    }

    public String getStartTime() {
        return resultStartTime;
    }

    public void setStartTime(String startTime) {
        this.resultStartTime = startTime;
    }

}
