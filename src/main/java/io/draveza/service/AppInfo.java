package io.draveza.service;

/**
 * App and device facts that CrashReporter fills at session start and CrashHandler sends with a
 * crash report.
 */
final class AppInfo {
    static String reportUrl;
    static String versionName;
    static String packageName;
    static String filesDirPath;
    static String phoneModel;
    static String androidVersion;
}
