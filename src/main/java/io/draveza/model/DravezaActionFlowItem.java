/*
 * Records one user action on a screen as a Gson-serializable entry: an activity start, a tap, a
 * tap on an identified object, or a swipe with start and end points. Each constructor stamps the
 * current time as a UTC string plus the timezone offset from TimeUtils. Every constructor except
 * the activity-start one goes through initDefaultValues, which takes the orientation from marker
 * text inside the screen name. The activity-start constructor stores the name and the orientation
 * exactly as given.
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

import io.draveza.service.TimeUtils;

public class DravezaActionFlowItem {
    /**
     * Codes stored in type; none of the constructors sets CRASHED, so that value only arrives
     * through setType.
     */
    public static final int ACTIVITY_START_TYPE = 0;
    public static final int TAP_TYPE = 1;
    public static final int TAP_OBJECT_TYPE = 2;
    public static final int SWIPE_UP_TYPE = 3;
    public static final int SWIPE_DOWN_TYPE = 4;
    public static final int SWIPE_LEFT_TYPE = 5;
    public static final int SWIPE_RIGHT_TYPE = 6;
    public static final int CRASHED = 7;

    @SerializedName("screenName")
    String screenName;

    @SerializedName("takenTime")
    String takenTime;

    @SerializedName("takenTimezone")
    String takenTimezone;

    @SerializedName("type")
    int type;

    /**
     * The JSON keys are x, y, x2 and y2 while the fields use start and end names; the getters and
     * setters follow the JSON names.
     */
    @SerializedName("x")
    int startX;

    @SerializedName("y")
    int startY;

    @SerializedName("x2")
    int endX;

    @SerializedName("y2")
    int endY;

    /**
     * Stays 0 unless set: initDefaultValues writes 1 for portrait and 2 for landscape, and leaves
     * it untouched when the name holds neither marker.
     */
    @SerializedName("orientation")
    int orientation;

    @SerializedName("swipeDirection")
    int swipeDirection;

    @SerializedName("objectId")
    String objectId;

    /**
     * Portrait is checked first, so a name holding both markers gets orientation 1 and keeps the
     * landscape marker text. For example, "Main$PORTRAIT$" becomes "Main" with orientation 1. A
     * null name is stored as null and leaves orientation unchanged.
     */
    public void initDefaultValues(String screenName) {
        if (screenName != null) {
            if (screenName.contains(DravezaScreen.portraitOrientationStr)) {
                this.orientation = 1;
                screenName = screenName.replace(DravezaScreen.portraitOrientationStr, "");
            } else if (screenName.contains(DravezaScreen.landscapeOrientationStr)) {
                this.orientation = 2;
                screenName = screenName.replace(DravezaScreen.landscapeOrientationStr, "");
            }
        }
        this.screenName = screenName;
        takenTime = TimeUtils.formatUtcDateTime(System.currentTimeMillis());
        takenTimezone = TimeUtils.getTimezoneOffset();
    }

    /**
     * Unlike the other constructors, this one does not strip orientation markers from screenName.
     */
    public DravezaActionFlowItem(String screenName, int orientation) {
        this.screenName = screenName;
        takenTime = TimeUtils.formatUtcDateTime(System.currentTimeMillis());
        takenTimezone = TimeUtils.getTimezoneOffset();
        type = ACTIVITY_START_TYPE;
        this.orientation = orientation;
    }

    public DravezaActionFlowItem(String screenName, String objectId, int x, int y) {
        initDefaultValues(screenName);
        this.type = TAP_OBJECT_TYPE;
        this.objectId = objectId;
        this.startX = x;
        this.startY = y;
    }

    public DravezaActionFlowItem(String screenName, int x, int y) {
        initDefaultValues(screenName);
        this.type = TAP_TYPE;
        this.startX = x;
        this.startY = y;
    }

    public DravezaActionFlowItem(String screenName, int x, int y, int x2, int y2, int swipeDirection) {
        initDefaultValues(screenName);
        // Direction codes follow DravezaGesture. Code 3 is right and 4 is left, the reverse
        // order of SWIPE_RIGHT_TYPE 6 and SWIPE_LEFT_TYPE 5. Any other code leaves type at
        // ACTIVITY_START_TYPE.
        switch (swipeDirection) {
            case DravezaGesture.GESTURE_SWIPE_UP:
                type = SWIPE_UP_TYPE;
                break;
            case DravezaGesture.GESTURE_SWIPE_DOWN:
                type = SWIPE_DOWN_TYPE;
                break;
            case DravezaGesture.GESTURE_SWIPE_RIGHT:
                type = SWIPE_RIGHT_TYPE;
                break;
            case DravezaGesture.GESTURE_SWIPE_LEFT:
                type = SWIPE_LEFT_TYPE;
                break;
            default:
                break;
        }
        this.startX = x;
        this.startY = y;
        this.endX = x2;
        this.endY = y2;
        // The raw gesture code is kept even when type stays at ACTIVITY_START_TYPE.
        this.swipeDirection = swipeDirection;
    }

    public String getScreenName() {
        return screenName;
    }


    public String getTakenTime() {
        return takenTime;
    }

    /**
     * Returns the same field as getTakenTimezone; Gson reads fields, so neither getter changes the
     * JSON.
     */
    public String getTakenTiemzone() {
        return takenTimezone;
    }

    public String getTakenTimezone() {
        return takenTimezone;
    }

    public void setTakenTimezone(String takenTimezone) {
        this.takenTimezone = takenTimezone;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getX() {
        return startX;
    }

    public void setX(int x) {
        this.startX = x;
    }

    public int getY() {
        return startY;
    }

    public void setY(int y) {
        this.startY = y;
    }

    public int getX2() {
        return endX;
    }

    public void setX2(int x2) {
        this.endX = x2;
    }

    public int getY2() {
        return endY;
    }

    public void setY2(int y2) {
        this.endY = y2;
    }

    public int getSwipeDirection() {
        return swipeDirection;
    }

    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setTakenTime(String takenTime) {
        this.takenTime = takenTime;
    }
}
