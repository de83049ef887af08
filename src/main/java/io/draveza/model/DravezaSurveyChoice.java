/*
 * One answer choice of a survey, mapped by Gson, with its id, text, display order, an is_etc flag
 * and the surveys it leads to. Two getter/setter pairs, getConnectedSurveys and
 * getConnected_surveys, read and write the same field.
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DravezaSurveyChoice {
    @SerializedName("id")
    int choiceId;
    @SerializedName("content")
    String choiceContent;
    /**
     * Stored as given. Nothing in this class sorts choices by it.
     */
    @SerializedName("order")
    int choiceOrder;
    @SerializedName("connected_surveys")
    List<DravezaSurvey> choiceConnectedSurveys;
    @SerializedName("is_etc")
    boolean choiceIsEtc = false;

    public int getId() {
        return choiceId;
    }

    public void setId(int id) {
        this.choiceId = id;
    }

    public String getContent() {
        return choiceContent;
    }

    public void setContent(String content) {
        this.choiceContent = content;
    }

    public int getOrder() {
        return choiceOrder;
    }

    public void setOrder(int order) {
        this.choiceOrder = order;
    }

    public List<DravezaSurvey> getConnectedSurveys() {
        return choiceConnectedSurveys;
    }

    public void setConnectedSurveys(List<DravezaSurvey> connectedSurveys) {
        this.choiceConnectedSurveys = connectedSurveys;
    }

    public boolean isIs_etc() {
        return choiceIsEtc;
    }

    public void setIs_etc(boolean is_etc) {
        this.choiceIsEtc = is_etc;
    }

    /**
     * Same field as getConnectedSurveys, so a change through either pair is seen by the other.
     */
    public List<DravezaSurvey> getConnected_surveys() {
        return choiceConnectedSurveys;
    }

    public void setConnected_surveys(List<DravezaSurvey> connected_surveys) {
        this.choiceConnectedSurveys = connected_surveys;
    }
}
