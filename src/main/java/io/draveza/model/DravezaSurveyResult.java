/*
 * Gson-mapped answer to one survey. It holds the survey id answered, the result text, an optional
 * free-text etc value, and start and device time strings. Only the device time has a long
 * overload, so the start time must be given as already formatted text.
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

import io.draveza.service.TimeUtils;

public class DravezaSurveyResult {
    /**
     * Refers to DravezaSurvey's id. Here the JSON key is surveyId, while the survey object itself
     * uses id.
     */
    @SerializedName("surveyId")
    int resultSurveyId;
    @SerializedName("result")
    String resultValue;
    @SerializedName("startTime")
    String resultStartTime;
    @SerializedName("deviceTime")
    String resultDeviceTime;
    /**
     * Free text for an answer that allows extra input. It stays null unless setEtc is called or
     * the JSON holds etc.
     */
    @SerializedName("etc")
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
