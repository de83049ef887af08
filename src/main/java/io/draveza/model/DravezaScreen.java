/*
 * Accumulates per-screen analytics for Gson serialization. It holds string-keyed counters for
 * transitions from and to other screens, for clicks and for gestures, plus one touch-coordinate
 * list per kind of interaction and scrolled-list positions keyed by name. It also holds the screen
 * size, the time spent, an encoded image and fragment details. The constructor creates every
 * collection empty so that the add methods can append at once, and the static addCountToHashMap is
 * the shared increment helper for the counter maps. Getters hand out the live collections, so
 * changes made through them show up in what is serialized.
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DravezaScreen {
    /**
     * Markers found inside screen names; DravezaActionFlowItem.initDefaultValues looks for them
     * and removes them.
     */
    public final static String landscapeOrientationStr = "$LANDSCAPE$";
    public final static String portraitOrientationStr = "$PORTRAIT$";

    /**
     * These are dollar-wrapped like the orientation markers and are public constants only; no
     * method of this class reads them.
     */
    public final static String ALL_CLICK_KEY_STRING = "$ALL_CLICK$";
    public final static String UNRESPONSIVE_CLICK_KEY_STRING = "$UNRESPONSIVE$";
    public final static String LONG_PRESS_KEY_STRING = "$GESTURE_LONG_PRESS$";
    public final static String DOUBLE_TAP_KEY_STRING = "$GESTURE_DOUBLE_TAP$";
    public final static String SWIPE_UP_KEY_STRING = "$GESTURE_SWIPE_UP$";
    public final static String SWIPE_DOWN_KEY_STRING = "$GESTURE_SWIPE_DOWN$";
    public final static String SWIPE_LEFT_KEY_STRING = "$GESTURE_SWIPE_LEFT$";
    public final static String SWIPE_RIGHT_KEY_STRING = "$GESTURE_SWIPE_RIGHT$";

    public final static String APP_LAUNCH_STRING = "$APP_LAUNCH$";
    public final static String APP_QUIT_STRING = "$APP_QUIT$";
    public final static String APP_CRASH_STRING = "$APP_CRASH$";

    /**
     * Joins the activity and fragment names in getUniqueNameWithFragment; "Home" and "List" give
     * "Home$List".
     */
    public final static String FRAGMENT_DELIMITER = "$";

    @SerializedName("uniqueName")
    String uniqueName;

    @SerializedName("uniqueKey")
    String uniqueKey;

    /**
     * Reachable through both getFrom/setFrom and getPreviousViewCount/setPreviousViewCount; each
     * pair reads and writes the same field, and getTo/setTo likewise share nextViewCount.
     */
    @SerializedName("previousViewCount")
    HashMap<String, Integer> previousViewCount; // from

    @SerializedName("nextViewCount")
    HashMap<String, Integer> nextViewCount; // to

    /**
     * clickCount and gestureCount hold per-key totals meant to be updated through
     * addCountToHashMap, which adds 1 or a given number.
     */
    @SerializedName("clickCount")
    HashMap<String, Integer> clickCount;

    @SerializedName("gestureCount")
    HashMap<String, Integer> gestureCount;

    /**
     * Nothing in this class adds entries here; only the setter replaces the whole map.
     */
    @SerializedName("objectList")
    HashMap<String, DravezaScreenObject> objectList;

    /**
     * Maps a name to the positions added for it, in insertion order, with duplicates kept.
     */
    @SerializedName("scrolledClickList")
    HashMap<String, ArrayList<Integer>> scrolledClickList;

    /**
     * Each entry is the caller's own ArrayList, stored by reference, and its length is never
     * checked.
     */
    @SerializedName("clickCoordinateList")
    ArrayList<ArrayList<Integer>> clickCoordinateList;

    @SerializedName("unresponsiveCoordinateList")
    ArrayList<ArrayList<Integer>> unresponsiveCoordinateList;

    @SerializedName("longPressCoordinateList")
    ArrayList<ArrayList<Integer>> longPressCoordinateList;

    @SerializedName("doubleTapCoordinateList")
    ArrayList<ArrayList<Integer>> doubleTapCoordinateList;

    @SerializedName("swipeCoordinateList")
    ArrayList<ArrayList<Integer>> swipeCoordinateList;

    @SerializedName("encodedImage")
    String encodedImage;

    @SerializedName("width")
    int width;

    @SerializedName("height")
    int height;

    /**
     * Set to 0 explicitly here; width and height stay at Java's default 0 until set.
     */
    @SerializedName("duration")
    long duration;

    /**
     * The JSON key is isFragment; when it is false, getUniqueNameWithFragment ignores
     * fragmentName.
     */
    @SerializedName("isFragment")
    boolean fragment;

    @SerializedName("fragmentName")
    String fragmentName;

    @SerializedName("activityName")
    String activityName;

    /**
     * Neither argument is checked, so uniqueName and uniqueKey may be null.
     */
    public DravezaScreen(String uniqueName, String uniqueKey) {
        this.uniqueName = uniqueName;
        this.uniqueKey = uniqueKey;

        previousViewCount = new HashMap<String, Integer>();
        nextViewCount = new HashMap<String, Integer>();

        clickCount = new HashMap<String, Integer>();
        gestureCount = new HashMap<String, Integer>();
        objectList = new HashMap<String, DravezaScreenObject>();
        scrolledClickList = new HashMap<String, ArrayList<Integer>>();
        clickCoordinateList = new ArrayList<ArrayList<Integer>>();
        unresponsiveCoordinateList = new ArrayList<ArrayList<Integer>>();
        longPressCoordinateList = new ArrayList<ArrayList<Integer>>();
        doubleTapCoordinateList = new ArrayList<ArrayList<Integer>>();
        swipeCoordinateList = new ArrayList<ArrayList<Integer>>();

        duration = 0;
    }

    public static void addCountToHashMap(HashMap<String, Integer> hashMap, String key) {
        addCountToHashMap(hashMap, key, 1);
    }

    /**
     * Adds number to the existing count, or starts the key at number. With "a" absent, two calls
     * with 1 give 1 and then 2. number may be negative, and a sum past Integer.MAX_VALUE wraps. A
     * key present with a null value throws NullPointerException on unboxing.
     */
    public static void addCountToHashMap(HashMap<String, Integer> hashMap, String key, int number) {
        if (hashMap.containsKey(key)) {
            int count = hashMap.get(key);
            hashMap.put(key, count + number);
        } else {
            hashMap.put(key, number);
        }
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getUniqueNameWithFragment() {
        if (fragment) {
            // A null fragmentName is concatenated as the text "null".
            return uniqueName + FRAGMENT_DELIMITER + fragmentName;
        } else {
            return uniqueName;
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public HashMap<String, Integer> getFrom() {
        return previousViewCount;
    }

    public void setFrom(HashMap<String, Integer> from) {
        this.previousViewCount = from;
    }

    public HashMap<String, Integer> getTo() {
        return nextViewCount;
    }

    public void setTo(HashMap<String, Integer> to) {
        this.nextViewCount = to;
    }

    public HashMap<String, DravezaScreenObject> getObjectList() {
        return objectList;
    }

    public void setObjectList(HashMap<String, DravezaScreenObject> objectList) {
        this.objectList = objectList;
    }

    /**
     * The map is live: addCountToHashMap(getClickCount(), key) changes this screen directly.
     */
    public HashMap<String, Integer> getClickCount() {
        return clickCount;
    }

    public void setClickCount(HashMap<String, Integer> clickCount) {
        this.clickCount = clickCount;
    }

    public HashMap<String, Integer> getGestureCount() {
        return gestureCount;
    }

    /**
     * Sets the same field as setGestureCount.
     */
    public void setGestureList(HashMap<String, Integer> gestureCount) {
        this.gestureCount = gestureCount;
    }

    public String getEncodedImage() {
        return encodedImage;
    }

    public void setEncodedImage(String encodedImage) {
        this.encodedImage = encodedImage;
    }

    public boolean isFragment() {
        return fragment;
    }

    public void setFragment(boolean isFragment) {
        this.fragment = isFragment;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public void setFragmentName(String fragmentName) {
        this.fragmentName = fragmentName;
    }

    /**
     * The null checks in these add methods matter only after a setter has stored null; the
     * coordinate is then silently dropped.
     */
    public void addCoordinateToList(ArrayList<Integer> xy) {
        if (clickCoordinateList != null) {
            clickCoordinateList.add(xy);
        }
    }

    public void addUnresponsiveCoordinateToList(ArrayList<Integer> xy) {
        if (unresponsiveCoordinateList != null) {
            unresponsiveCoordinateList.add(xy);
        }
    }

    public void addLongPressCoordinateToList(ArrayList<Integer> xy) {
        if (longPressCoordinateList != null) {
            longPressCoordinateList.add(xy);
        }
    }

    public void addDoubleTapCoordinateToList(ArrayList<Integer> xy) {
        if (doubleTapCoordinateList != null) {
            doubleTapCoordinateList.add(xy);
        }
    }

    public void addSwipeCoordinateToList(ArrayList<Integer> xy) {
        if (swipeCoordinateList != null) {
            swipeCoordinateList.add(xy);
        }
    }

    /**
     * Appends to the list for uniqueName, creating a new list when the key is missing or mapped to
     * null; adding ("list", 3) and then ("list", 7) gives {"list": [3, 7]}. The parameter shadows
     * the field of the same name. The log line runs even when the map is null.
     */
    public void addScrolledCoordinateToHashMap(String uniqueName, int position) {
        if (scrolledClickList != null) {
            if (scrolledClickList.containsKey(uniqueName) && scrolledClickList.get(uniqueName) != null)
                scrolledClickList.get(uniqueName).add(position);
            else
                generateNewScrolledCoordinates(uniqueName, position);
        }
        Log.i("test", "scrolledHashMap:" + scrolledClickList);
    }

    /**
     * Replaces any existing entry for uniqueName, so it is called only after no usable list was
     * found.
     */
    private void generateNewScrolledCoordinates(String uniqueName, int position) {
        ArrayList<Integer> newArrayList = new ArrayList<Integer>();
        newArrayList.add(position);
        scrolledClickList.put(uniqueName, newArrayList);
    }

    public HashMap<String, Integer> getPreviousViewCount() {
        return previousViewCount;
    }

    public void setPreviousViewCount(HashMap<String, Integer> previousViewCount) {
        this.previousViewCount = previousViewCount;
    }

    public HashMap<String, Integer> getNextViewCount() {
        return nextViewCount;
    }

    public void setNextViewCount(HashMap<String, Integer> nextViewCount) {
        this.nextViewCount = nextViewCount;
    }

    public HashMap<String, ArrayList<Integer>> getScrolledClickList() {
        return scrolledClickList;
    }

    /**
     * Collection setters replace the reference outright and drop anything gathered so far; passing
     * null makes the matching add method ignore new entries.
     */
    public void setScrolledClickList(HashMap<String, ArrayList<Integer>> scrolledClickList) {
        this.scrolledClickList = scrolledClickList;
    }

    public ArrayList<ArrayList<Integer>> getClickCoordinateList() {
        return clickCoordinateList;
    }

    public void setClickCoordinateList(ArrayList<ArrayList<Integer>> clickCoordinateList) {
        this.clickCoordinateList = clickCoordinateList;
    }

    public ArrayList<ArrayList<Integer>> getUnresponsiveCoordinateList() {
        return unresponsiveCoordinateList;
    }

    public void setUnresponsiveCoordinateList(ArrayList<ArrayList<Integer>> unresponsiveCoordinateList) {
        this.unresponsiveCoordinateList = unresponsiveCoordinateList;
    }

    public ArrayList<ArrayList<Integer>> getLongPressCoordinateList() {
        return longPressCoordinateList;
    }

    public void setLongPressCoordinateList(ArrayList<ArrayList<Integer>> longPressCoordinateList) {
        this.longPressCoordinateList = longPressCoordinateList;
    }

    public ArrayList<ArrayList<Integer>> getDoubleTapCoordinateList() {
        return doubleTapCoordinateList;
    }

    public void setDoubleTapCoordinateList(ArrayList<ArrayList<Integer>> doubleTapCoordinateList) {
        this.doubleTapCoordinateList = doubleTapCoordinateList;
    }

    public ArrayList<ArrayList<Integer>> getSwipeCoordinateList() {
        return swipeCoordinateList;
    }

    public void setSwipeCoordinateList(ArrayList<ArrayList<Integer>> swipeCoordinateList) {
        this.swipeCoordinateList = swipeCoordinateList;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setGestureCount(HashMap<String, Integer> gestureCount) {
        this.gestureCount = gestureCount;
    }

}
