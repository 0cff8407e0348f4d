/*
 * Records an event while the gateway points at a closed port, checks that it stays in the stored
 * TelemetryQueue, then points the gateway at a StubServer and checks that the old event and a new
 * one both arrive. The gateway is picked through the aimengine.gateway system property, which is
 * set before each TelemetryManager is built.
 */
package top.drararen.blackboxa.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.drararen.blackboxa.access.AccessStore;
import top.drararen.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryManagerTest {
    @Test
    public void eventsStayQueuedWhileTheServerFailsAndGoOutLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int closedPort;
        // Binding port 0 lets the system pick a free port, and closing the socket at the end of
        // the block leaves nothing listening there, so uploads to it fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("aimengine.gateway", "http://127.0.0.1:" + closedPort);
        TelemetryManager offline = new TelemetryManager(app, new AccessStore(app));
        offline.record("app_open");
        offline.flushNow();
        offline.close();
        // A fresh TelemetryQueue reads the same stored queue, which shows the failed event
        // outlived the closed manager.
        JSONArray queued = new TelemetryQueue(app).batch(10);
        assertEquals(1, queued.length());
        String id = queued.getJSONObject(0).getString("id");

        StubServer server = StubServer.start(null);
        try {
            System.setProperty("aimengine.gateway", server.origin());
            TelemetryManager online = new TelemetryManager(app, new AccessStore(app));
            // start() records a fresh app_open and flushes it with the one left from before.
            online.start();
            // Upload runs in the background, so this polls for up to about 5 s (500 × 10 ms) and
            // stops as soon as two events have arrived.
            for (int attempt = 0; attempt < 500 && server.receivedEvents().size() < 2; attempt++) {
                Thread.sleep(10);
            }
            // Exactly two means the queued event was sent once and not duplicated.
            assertEquals(2, server.receivedEvents().size());
            assertTrue(server.receivedEvents().stream()
                    .anyMatch(event -> id.equals(event.optString("id"))));
            assertTrue(server.receivedEvents().stream()
                    .allMatch(event -> "app_open".equals(event.optString("type"))));
            online.close();
        } finally {
            server.stop();
            // The property is cleared even on failure so later tests do not inherit this gateway.
            System.clearProperty("aimengine.gateway");
        }
    }
}
