/*
 * Formats times for request fields: the device's current UTC offset, and a given epoch-millisecond
 * instant in UTC in a compact or a readable layout.
 */
package io.draveza.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {
    public static String getTimezoneOffset() {
        // Pattern Z gives a sign and four digits, for example +0900 for nine hours ahead of UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("Z", new Locale("en_US"));
        return sdf.format(new Date());
    }

    public static String formatUtcCompact(long epochMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("en_US"));
        // UTC is set explicitly so the output does not depend on the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(epochMs);
    }

    public static String formatUtcDateTime(long epochMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Locale("en_US"));
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(epochMs);
    }
}
