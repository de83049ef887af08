/*
 * Writes two saved crash files into the files directory before any session exists, then starts
 * one. The complete file must be sent and deleted. Its version comes from the part of the file
 * name before the dash, and its Android release, model and trace come from its lines in that
 * order. The file cut short after two lines must stay on disk, and only one crash request may
 * reach the server.
 */
package io.draveza.service;

import static io.draveza.service.SessionTrackingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.TrackingServer;

/** The app's next process: a report saved by an earlier crash is sent at session start. */
@RunWith(RobolectricTestRunner.class)
public class CrashResendTest {

    @Test
    public void theNextSessionStartSubmitsSavedReportsAndDeletesThem() throws Exception {
        TrackingServer server = new TrackingServer(0);
        System.setProperty("draveza.server", "http://127.0.0.1:" + server.port());
        // From the name "0.0.9-4821", the report's version is expected to be 0.0.9.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0.0.9-4821.stacktrace");
        saved.getParentFile().mkdirs();
        // Line one is the Android release, line two the phone model, and the remaining lines the
        // stack trace.
        Files.writeString(saved.toPath(), "14\nPixel\njava.lang.IllegalStateException: offline\n\tat Sample.run(Sample.java:1)\n");
        // A file cut short before its trace: the server refuses it, so it stays for a later try.
        File refused = new File(saved.getParentFile(), "0.0.8-17.stacktrace");
        Files.writeString(refused.toPath(), "14\nPixel\n");

        SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
        Draveza.activityStart(activity);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The file's deletion marks that the resend has finished, so the assertions after it need
        // no further waiting.
        waitFor(() -> !saved.exists());
        assertTrue(refused.exists());
        // Exactly one crash request is expected, and it must be the one from the complete file.
        assertEquals(1, server.received("/app_crashes.json").size());

        TrackingServer.Request report = server.received("/app_crashes.json").get(0);
        assertEquals("0.0.9", report.form.get("app_crash[version]"));
        assertEquals("14", report.form.get("app_crash[android_version]"));
        assertEquals("Pixel", report.form.get("app_crash[phone_model]"));
        assertTrue(report.form.get("app_crash[stacktrace]").startsWith("java.lang.IllegalStateException: offline"));
    }
}
