/*
 * Gson maps each field to the JSON key in its SerializedName: id, className, width, height, top
 * and left. Renaming a Java field therefore leaves the wire format unchanged, and the key names
 * must match whatever reads or writes this JSON.
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

/**
 * Plain holder for one view on a screen: its id, class name, size and top/left position.
 * Nothing checks the values, so zero or negative sizes are stored as given.
 */
public class DravezaScreenObject {
    @SerializedName("id")
    String objectId;
    @SerializedName("className")
    String objectClassName;
    @SerializedName("width")
    int objectWidth;
    @SerializedName("height")
    int objectHeight;
    @SerializedName("top")
    int objectTop;
    @SerializedName("left")
    int objectLeft;

    /**
     * The four int arguments come in the order width, height, top, left. A caller that passes
     * position before size compiles fine but swaps the values, since all four share one type.
     */
    public DravezaScreenObject(String id, String className, int width, int height, int top, int left) {
        objectId = id;
        objectClassName = className;
        objectWidth = width;
        objectHeight = height;
        objectTop = top;
        objectLeft = left;
    }

    public String getId() {
        return objectId;
    }

    public void setId(String id) {
        this.objectId = id;
    }

    public String getClassName() {
        return objectClassName;
    }

    public void setClassName(String className) {
        this.objectClassName = className;
    }

    public int getWidth() {
        return objectWidth;
    }

    public void setWidth(int width) {
        this.objectWidth = width;
    }

    public int getHeight() {
        return objectHeight;
    }

    public void setHeight(int height) {
        this.objectHeight = height;
    }

    public int getTop() {
        return objectTop;
    }

    public void setTop(int top) {
        this.objectTop = top;
    }

    public int getLeft() {
        return objectLeft;
    }

    public void setLeft(int left) {
        this.objectLeft = left;
    }
}
