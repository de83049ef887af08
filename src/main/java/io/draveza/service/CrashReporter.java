/*
 * Sends crash traces that an earlier run saved to disk. init stores the report URL, then
 * checkStackTraces fills AppInfo with the version, package name, files directory, phone model and
 * Android version. It also lists the saved .stacktrace files and hands message 2 to the session
 * handler. submitStackTraces later reads each listed file, posts it through RequestClient.postForm
 * and deletes only the files whose post returned data. The file list is cached in a static field
 * after the first listing, so files written after that are not picked up during the same process.
 */
package io.draveza.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public final class CrashReporter {

    /**
     * Set by the first listStackTraceFiles call and not cleared in this class, so later calls
     * reuse that same list.
     */
    private static String[] stackTraceFiles = null;

    private static boolean checkStackTraces(Context ctx, Handler sessionHandler) {

        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks for basic package info only. A NameNotFoundException skips every AppInfo
            // assignment in this block, including the Build values.
            packageInfo = packageManager.getPackageInfo(ctx.getPackageName(),
                    0);
            AppInfo.versionName = packageInfo.versionName;
            AppInfo.packageName = packageInfo.packageName;
            AppInfo.filesDirPath = ctx.getFilesDir().getAbsolutePath();
            AppInfo.phoneModel = Build.MODEL;
            AppInfo.androidVersion = Build.VERSION.RELEASE;

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // This call also creates the files directory when absent and fills the cached list.
        boolean result = listStackTraceFiles().length > 0;
        // handleMessage is called directly rather than through sendMessage. Message 2 therefore
        // runs now, on the caller's thread, not via the handler's queue.
        sessionHandler.handleMessage(sessionHandler
                .obtainMessage(2));
        return result;
    }

    /**
     * Call this before submitStackTraces and before any crash is handled. It sets
     * AppInfo.reportUrl and, through checkStackTraces, the other AppInfo values that both kinds of
     * report send.
     */
    public static void init(Context context, String reportUrl,
            Handler sessionHandler) {

        AppInfo.reportUrl = reportUrl;
        checkStackTraces(context, sessionHandler);

    }

    private static String[] listStackTraceFiles() {
        if (stackTraceFiles != null) {
            return stackTraceFiles;
        }

        // mkdir creates the directory when missing and does nothing when it exists. list then
        // gives null only if the path is not a readable directory.
        File files = new File(AppInfo.filesDirPath + "/");
		files.mkdir();
		FilenameFilter filter = new FilenameFilter() {
			public final boolean accept(File dir, String name) {
				// Picks up only names with the suffix CrashHandler writes.
				return name.endsWith(".stacktrace");
			}
		};

		stackTraceFiles = files.list(filter);

		return stackTraceFiles;
	}

    /**
     * Posts each saved trace, then deletes the files whose post returned data.
     */
    public static void submitStackTraces() {
        boolean submitSuccess = false;
        // Only names added here are deleted afterwards, so a file whose post returned null stays
        // for a later try.
        List<String> sentFiles = new ArrayList<String>();
		try {
			Log.d("SdkLog", "Looking for exceptions in: " + AppInfo.filesDirPath);
			String[] list = listStackTraceFiles();

            Log.d("SdkLog", "Looking for exceptions in: " + AppInfo.filesDirPath + "(" +list.length + ")");

            if ((list != null) && (list.length > 0)) {
				Log.d("SdkLog", "Found " + list.length + " stacktrace(s)");
				for (int index = 0; index < list.length; ++index) {
					String filePath = AppInfo.filesDirPath + "/" + list[index];
					// The version is the file name up to its first dash, so 2.0-123.stacktrace
					// gives 2.0. A name with no dash yields the whole name.
					String tempVersion = list[index].split("-")[0];

					Log.d("SdkLog", "Stacktrace in file '"
							+ filePath + "' belongs to version "
							+ tempVersion);
					// Read contents of stacktrace
					StringBuilder contents = new StringBuilder();
					BufferedReader input = new BufferedReader(new FileReader(filePath));
					String line = null;
					String androidVersion = null;
					String phoneModel = null;
					// The first line read becomes the Android version and the second the phone
					// model. Every later line is appended with the system line separator, matching
					// the layout CrashHandler writes.
					while ((line = input.readLine()) != null) {
						if (androidVersion == null) {
							androidVersion = line;
						}else if(phoneModel == null) {
							phoneModel = line;
						}else {
							contents.append(line).append(System.getProperty("line.separator"));
						}
					}
					input.close();
					String stacktrace = contents.toString();

                    // Same keys as CrashHandler's live report. Version, phone model and Android
                    // version come from the file, while the package name comes from AppInfo.
                    final List<NameValuePair> crashParams = RequestClient.buildCommonParams("");
                    crashParams.add(new BasicNameValuePair("app_crash[package_name]", AppInfo.packageName));
                    crashParams.add(new BasicNameValuePair("app_crash[version]", tempVersion));
                    crashParams.add(new BasicNameValuePair("app_crash[phone_model]", phoneModel));
                    crashParams.add(new BasicNameValuePair("app_crash[android_version]", androidVersion));
                    crashParams.add(new BasicNameValuePair("app_crash[stacktrace]", stacktrace));

                    // A null result leaves the file in place. Any exception ends the loop, so
                    // later files wait for another call.
                    byte[] resultData = RequestClient.postForm(AppInfo.reportUrl, crashParams);
                    if (resultData != null) {
                        submitSuccess = true;
                        sentFiles.add(list[index]);
                    }
				}
			}

		} catch (ClientProtocolException e) {
			Log.e("SdkLog", "ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SdkLog", "IOException");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            // Runs even after an exception, so files already sent are removed; the others stay for
            // a later try.
            if (submitSuccess) {
                try {
                    deleteStackTraceFiles(sentFiles);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


	}

    /**
     * Deletes only the given files, those whose post returned data.
     */
    private static void deleteStackTraceFiles(List<String> sentFiles) {
        for (int i = 0; i < sentFiles.size(); ++i) {
            // The result of delete is ignored. A file that cannot be removed stays and is listed
            // again on a later run.
            new File(AppInfo.filesDirPath + "/" + sentFiles.get(i)).delete();
        }
    }

}
