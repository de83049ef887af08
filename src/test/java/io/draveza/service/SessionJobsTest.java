package io.draveza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    static TrackingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TrackingServer(0);
        System.setProperty("draveza.server", "http://127.0.0.1:" + server.port());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sessionStartReadsTheManifestKeyAndKeepsTheServersAnswer() throws Exception {
        SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
        Draveza.activityStart(activity);
        waitFor(() -> SessionTracker.getViewConfig().accessToken != null);
        List<TrackingServer.Request> starts = server.received("/app_sessions.json");
        assertEquals("sample-api-key", starts.get(starts.size() - 1).form.get("app_session[api_key]"));
    }
}
