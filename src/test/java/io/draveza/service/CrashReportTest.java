/*
 * Starts a session against the local server and waits until CrashHandler has replaced the default
 * uncaught-exception handler and a session access token exists. It then throws on a worker thread
 * twice. With the server up, one report must arrive carrying the package, version, model, Android
 * release, stack trace and token, and the exception must reach the handler that was installed
 * earlier. With the server stopped, the same crash must instead be written to a .stacktrace file
 * in the app's files directory.
 */
package io.draveza.service;

import static io.draveza.service.SessionTrackingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.TrackingServer;

/** An uncaught exception is reported, or saved when the server can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * The uncaught exception is dispatched on the dying worker thread before it ends, so join
     * returns only after the crash handler has finished.
     */
    static void crashOnAWorkerThread(String message) throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        worker.start();
        worker.join();
    }

    @Test
    public void anUncaughtExceptionIsReportedOrSavedAndHandedOn() throws Exception {
        TrackingServer server = new TrackingServer(0);
        // The draveza.server property points the SDK at the local server's port.
        System.setProperty("draveza.server", "http://127.0.0.1:" + server.port());
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Android always has a default handler; a plain JVM has none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
        Draveza.activityStart(activity);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Both conditions matter: the handler is installed during session start, and the report
        // carries the session's access token.
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler && SessionTracker.getSessionData().accessToken != null);

        // The report is sent before the crash is handed on, while the process is still alive.
        crashOnAWorkerThread("boom");
        // Checked right after join with no polling, because the report is sent before the
        // exception is handed on.
        assertEquals(1, server.received("/app_crashes.json").size());
        TrackingServer.Request report = server.received("/app_crashes.json").get(0);
        assertEquals("boom", handedOn.get().getMessage());
        // Package name and version are the app's own, as set in its build.
        assertEquals("com.melveria.library", report.form.get("app_crash[package_name]"));
        assertEquals("0.1.0", report.form.get("app_crash[version]"));
        assertEquals(Build.MODEL, report.form.get("app_crash[phone_model]"));
        assertEquals(Build.VERSION.RELEASE, report.form.get("app_crash[android_version]"));
        assertTrue(report.form.get("app_crash[stacktrace]").contains("IllegalStateException: boom"));
        assertEquals(SessionTracker.getSessionData().accessToken, report.form.get("app_crash[access_token]"));

        server.stop();
        crashOnAWorkerThread("offline");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The saved file's name starts with the version and a dash and ends in .stacktrace.
        // Exactly one such file is expected after the offline crash.
        assertEquals(1, files.list((dir, name) -> name.startsWith("0.1.0-") && name.endsWith(".stacktrace")).length);
        File saved = files.listFiles((dir, name) -> name.endsWith(".stacktrace"))[0];
        List<String> lines = Files.readAllLines(saved.toPath());
        // The file holds the Android release on the first line, the phone model on the second and
        // the trace from the third on.
        assertEquals(Build.VERSION.RELEASE, lines.get(0));
        assertEquals(Build.MODEL, lines.get(1));
        assertTrue(lines.get(2).contains("IllegalStateException: offline"));
    }
}
