/*
 * Gson-mapped survey question holding an id, a title, a description, a type code from the seven
 * constants, checkpoint and parent checkpoint strings, a device time, an attr number, a
 * beforeSurvey flag and a list of choices. Each DravezaSurveyChoice carries its own connected
 * surveys, so one survey object can root a tree of follow-up questions read from nested JSON. The
 * device time is always held as text, and the long overload formats its argument through TimeUtils
 * before storing it.
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

import io.draveza.service.TimeUtils;

import java.util.List;

public class DravezaSurvey {
    /**
     * Codes for the type field. Nothing in this class checks a stored type against them, so any
     * int in the JSON is kept as is.
     */
    public static final int SUBJECTIVE_TYPE = 1;        // 주관식
    public static final int OBJECTIVE_TYPE = 2;         // 객관식
    public static final int OBJECTIVE_MULTIPLE_TYPE = 3;    // 객관식(복수선택)
    public static final int LIKERT_SCALE_TYPE = 4;      // 리커드 스케일
    public static final int OBJECTIVE_WITH_ETC_TYPE = 5; // 객관식(기타입력 가능)
    public static final int OBJECTIVE_MULTIPLE_WITH_ETC_TYPE = 6; // 객관식(기타입력 가능-복수선택)
    public static final int NOTIFICATION_TYPE = 7;  // 일반 공지

    @SerializedName("id")
    int surveyId;
    @SerializedName("title")
    String surveyTitle;
    @SerializedName("description")
    String surveyDescription;
    /**
     * Holds one of the *_TYPE codes above as received. An unknown number such as 9 passes through
     * unchanged.
     */
    @SerializedName("type")
    int surveyType;
    @SerializedName("checkpoint")
    String surveyCheckpoint;
    @SerializedName("parentCheckpoint")
    String surveyParentCheckpoint;
    /**
     * Both setDeviceTime overloads write here, so getDeviceTime returns text even when a long was
     * passed in.
     */
    @SerializedName("deviceTime")
    String surveyDeviceTime;
    @SerializedName("attr")
    int surveyAttr;
    /**
     * When the JSON has no beforeSurvey key, Gson leaves this at the Java default of false.
     */
    @SerializedName("beforeSurvey")
    boolean surveyBeforeSurvey;
    /**
     * The choices list may be null when none were set. Each choice can point back into further
     * DravezaSurvey objects.
     */
    @SerializedName("choices")
    List<DravezaSurveyChoice> surveyChoices;

    public int getId() {
        return surveyId;
    }

    public void setId(int id) {
        this.surveyId = id;
    }

    public String getTitle() {
        return surveyTitle;
    }

    public void setTitle(String title) {
        this.surveyTitle = title;
    }

    public String getDescription() {
        return surveyDescription;
    }

    public void setDescription(String description) {
        this.surveyDescription = description;
    }

    public int getType() {
        return surveyType;
    }

    public void setType(int type) {
        this.surveyType = type;
    }

    public List<DravezaSurveyChoice> getChoices() {
        return surveyChoices;
    }

    public void setChoices(List<DravezaSurveyChoice> choices) {
        this.surveyChoices = choices;
    }

    public String getCheckpoint() {
        return surveyCheckpoint;
    }

    public void setCheckpoint(String checkpoint) {
        this.surveyCheckpoint = checkpoint;
    }

    public int getAttr() {
        return surveyAttr;
    }

    public void setAttr(int attr) {
        this.surveyAttr = attr;
    }

    public String getParentCheckpoint() {
        return surveyParentCheckpoint;
    }

    public void setParentCheckpoint(String parentCheckpoint) {
        this.surveyParentCheckpoint = parentCheckpoint;
    }

    public String getDeviceTime() {
        return surveyDeviceTime;
    }

    public void setDeviceTime(String deviceTime) {
        this.surveyDeviceTime = deviceTime;
    }

    /**
     * The stored string is whatever TimeUtils.formatUtcCompact returns for the given value. The
     * number itself is not kept.
     */
    public void setDeviceTime(long deviceTime) {
        this.surveyDeviceTime = TimeUtils.formatUtcCompact(deviceTime);
    }

    public boolean isBeforeSurvey() {
        return surveyBeforeSurvey;
    }

    public void setBeforeSurvey(boolean is_beforeSurvey) {
        this.surveyBeforeSurvey = is_beforeSurvey;
    }

}
