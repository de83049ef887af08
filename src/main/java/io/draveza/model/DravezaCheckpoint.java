/*
 * Marks a named point reached at construction time. It keeps the epoch milliseconds, the same
 * instant as a 14-digit yyyyMMddHHmmss string, and the timezone offset from TimeUtils, all under
 * Gson key names.
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

import io.draveza.service.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DravezaCheckpoint {
    @SerializedName("name")
    String name;

    @SerializedName("passedLocalTime")
    long passedLocalTime;

    @SerializedName("passedLocalTimeStr")
    String passedLocalTimeStr;

    @SerializedName("timezoneOffset")
    String timezoneOffset;

    public DravezaCheckpoint(String name) {
        this.name = name;
        this.passedLocalTime = System.currentTimeMillis();

        // The string is formatted in UTC, not local time, despite the field name; the local offset
        // is kept separately in timezoneOffset. The setters change each field on its own, so
        // passedLocalTime and passedLocalTimeStr can drift apart.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("en_US"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.passedLocalTimeStr = dateFormat.format(new Date(passedLocalTime));
        this.timezoneOffset = TimeUtils.getTimezoneOffset();
    }

    public String getName() {
        return name;
    }

    public long getPassedLocalTime() {
        return passedLocalTime;
    }

    public String getPassedLocalTimeStr() {
        return passedLocalTimeStr;
    }

    public String getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassedLocalTime(long passedLocalTime) {
        this.passedLocalTime = passedLocalTime;
    }

    public void setPassedLocalTimeStr(String passedLocalTimeStr) {
        this.passedLocalTimeStr = passedLocalTimeStr;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }
}
