/*
 * Keeps one lazily created DeviceInfo per process, whose package-visible fields init(Context)
 * overwrites on every call. It reads the default locale, the secure ANDROID_ID setting, Build, the
 * display metrics, the package manager and the default time zone. Readers see the values of the
 * latest init call, so the time fields match the moment of that call and not of process start.
 */
package io.draveza.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Process-wide device and app facts that RequestClient.buildCommonParams sends with every request.
 */
public final class DeviceInfo {
    private static DeviceInfo instance;

    String apiKey;
    String locale;
    String deviceId;
    String osVersion;
    String deviceModel;
    String deviceBrand;
    String deviceDevice;
    int deviceWidth;
    int deviceHeight;
    String appVersionName;
    int appVersionCode;
    String timezoneName;
    String timezoneOffset;
    String localTime;

    /**
     * Synchronized so two threads asking at the same moment cannot each create and keep a
     * different instance.
     */
    public static synchronized DeviceInfo getInstance() {
        if (instance == null)
            instance = new DeviceInfo();
        return instance;
    }

    /**
     * Reads everything again on each call, so the local time and offset are those of the request.
     */
    public final void init(Context context) {
        locale = Locale.getDefault().toString();
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        osVersion = Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
        deviceBrand = Build.BRAND;
        deviceDevice = Build.DEVICE;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;

        // If the package lookup fails, only the stack trace is printed. appVersionName and
        // appVersionCode then keep what the previous call set, which is null and 0 on the first
        // call.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        timezoneName = TimeZone.getDefault().getID();
        timezoneOffset = TimeUtils.getTimezoneOffset();
        // Locale.US keeps the digits in ASCII whatever the device locale is. The 24-hour string
        // carries no zone, so the zone travels separately in timezoneName and timezoneOffset.
        localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
