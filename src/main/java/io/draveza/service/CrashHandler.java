/*
 * Uncaught-exception handler that reports a crash and then passes it on. It renders the stack
 * trace to text and builds form parameters. These are RequestClient.buildCommonParams plus the
 * package, version, phone model and Android version held in AppInfo, which CrashReporter's init
 * fills, and the session access token when one exists. A worker thread ends the session and posts
 * the form to AppInfo.reportUrl. If no data comes back, it writes the trace to a .stacktrace file
 * that CrashReporter.submitStackTraces sends on a later run. The crashing thread waits at most 10
 * seconds for that worker before handing the exception to the handler given at construction.
 */
package io.draveza.service;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The handler this one wraps. It receives the exception after reporting, whether or not the
     * report succeeded.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    public final void uncaughtException(Thread t, Throwable e) {

        // The trace is rendered once and reused for the post, the fallback file and the log line.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        try {
            
            final List<NameValuePair> crashParams = RequestClient.buildCommonParams("");
            crashParams.add(new BasicNameValuePair("app_crash[package_name]", AppInfo.packageName));
            crashParams.add(new BasicNameValuePair("app_crash[version]", AppInfo.versionName));
            crashParams.add(new BasicNameValuePair("app_crash[phone_model]", AppInfo.phoneModel));
            crashParams.add(new BasicNameValuePair("app_crash[android_version]", AppInfo.androidVersion));
            crashParams.add(new BasicNameValuePair("app_crash[stacktrace]", result.toString()));

            // The token is added only when there is session data and it has a token. Otherwise the
            // report is sent without one.
            SessionData sessionData = SessionTracker.getSessionData();
            if (sessionData != null && sessionData.accessToken != null) {
                crashParams.add(new BasicNameValuePair("app_crash[access_token]", sessionData.accessToken));
            }

            // A fresh pool runs the single task below. shutdown lets that task finish without
            // accepting more, and awaitTermination bounds how long this thread waits.
            ExecutorService executor = Executors.newCachedThreadPool();
            executor.execute(new Runnable() {
                public final void run() {

                    // The session is ended before the post is attempted, so it ends even when the
                    // post fails.
                    SessionTracker.endSession(true);

                    try {

                        byte[] resultData = RequestClient.postForm(AppInfo.reportUrl, crashParams);
                        final boolean submitSuccess = resultData != null;
                        Log.i("SdkLog", "submitSuccess:"+submitSuccess);

                        if (!submitSuccess) {
                            // 전송 실패 시 나중에 보내도록 파일로 저장
                            int randomPostfix = new Random().nextInt(99999);
                            // The name is the version name, a dash and a random number from 0 to
                            // 99998, for example 1.2-4711.stacktrace. CrashReporter later reads
                            // the version back as the text before the first dash.
                            String fileName = AppInfo.versionName + "-" + Integer.toString(randomPostfix) + ".stacktrace";

                            BufferedWriter bos = new BufferedWriter(new FileWriter(AppInfo.filesDirPath + "/" + fileName));
                            // Layout is Android version on line one, phone model on line two, then
                            // the trace. CrashReporter.submitStackTraces reads the lines back in
                            // that order.
                            bos.write(AppInfo.androidVersion+"\n");
                            bos.write(AppInfo.phoneModel+"\n");
                            bos.write(result.toString());
                            bos.flush();
                            bos.close();
                        }

                    } catch (IllegalStateException e) {
                        // Failures in the post or the file write are only printed. The crash still
                        // reaches the default handler afterwards.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The report is posted or saved before the default handler ends the process.
            executor.shutdown();
            // If this wait is interrupted, the exception goes to the outer catch below and the
            // default handler is still called.
            executor.awaitTermination(10, TimeUnit.SECONDS);

        } catch (Exception e1) {
            // Errors while building the parameters or waiting are printed, and control continues
            // to the default handler.
            e1.printStackTrace();
        }

        Log.d("SdkLog", result.toString());
        // Runs once the post is done or has had 10 seconds, so a slow network holds up normal
        // crash handling no longer than that.
        defaultHandler.uncaughtException(t, e);
    }

}
