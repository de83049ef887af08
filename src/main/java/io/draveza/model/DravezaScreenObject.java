package io.draveza.model;

import com.google.gson.annotations.SerializedName;

/**
 * Plain holder for one screen's id, class name, size and top/left position. Nothing checks the
 * values, so zero or negative sizes are stored as given.
 */
public class DravezaScreenObject {
    @SerializedName("id")
    String screenId;
    @SerializedName("className")
    String screenClassName;
    @SerializedName("width")
    int screenWidth;
    @SerializedName("height")
    int screenHeight;
    @SerializedName("top")
    int screenTop;
    @SerializedName("left")
    int screenLeft;

    /**
     * Every field is set here. The int fields default to 0 only in the sense that the caller
     * passes 0.
     */
    public DravezaScreenObject(String id, String className, int width, int height, int top, int left) {
        screenId = id;
        screenClassName = className;
        screenWidth = width;
        screenHeight = height;
        screenTop = top;
        screenLeft = left;
    }

    public String getId() {
        return screenId;
    }

    public void setId(String id) {
        this.screenId = id;
    }

    public String getClassName() {
        return screenClassName;
    }

    public void setClassName(String className) {
        this.screenClassName = className;
    }

    public int getWidth() {
        return screenWidth;
    }

    public void setWidth(int width) {
        this.screenWidth = width;
    }

    public int getHeight() {
        return screenHeight;
    }

    public void setHeight(int height) {
        this.screenHeight = height;
    }

    public int getTop() {
        return screenTop;
    }

    public void setTop(int top) {
        this.screenTop = top;
    }

    public int getLeft() {
        return screenLeft;
    }

    public void setLeft(int left) {
        this.screenLeft = left;
    }
}
