/*
 * Tests the event queue's upload rules under Robolectric. Events go straight to the queue's
 * handler, settle waits until they are processed, and the API points at an unreachable address
 * until a test moves it to the local server. Covered: a batch kept after a failed flush, an upload
 * once the batch size is reached, and an upload on the flush interval.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.gainsight.px.mobile.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Await;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    final BackendServer server;
    /**
     * Port 1 on the loopback address has nothing listening, so uploads fail until setBaseUrl moves
     * the connector to the server.
     */
    final EngagementApi api = new EngagementApi("test-api-key", new ConnectionFactory("http://127.0.0.1:1"));
    final EventQueue queue = new EventQueue(RuntimeEnvironment.getApplication(), api, new Logger("test"), "queue-test");

    public EventQueueTest() throws Exception {
        server = new BackendServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void send(String name) {
        Event event = new CustomPayload("id-" + name, new Date(), Collections.<String, Object>emptyMap(), null, "visitor", "session", name, null, false);
        // Hands the event to the queue's handler as message 0, bypassing any tracking path.
        queue.handler.sendMessage(queue.handler.obtainMessage(0, event));
    }

    void settle() {
        AtomicBoolean done = new AtomicBoolean();
        queue.handler.post(() -> done.set(true));
        Await.until("the queue", done::get);
    }

    @Test
    public void aFailedUploadKeepsTheEventsAndALaterOneDiscardsThem() {
        send("first");
        send("second");
        queue.flush();
        settle();
        // The failed upload leaves both events in the buffer.
        assertEquals(2, queue.buffer.size());

        api.connector.setBaseUrl(server.url());
        queue.flush();
        settle();
        assertEquals(0, queue.buffer.size());
        assertEquals(2, server.events.size());
        // Events reach the server in the order they were sent.
        assertEquals("first", server.events.get(0).optJSONObject("payload").optJSONObject("customEventData").optString("name"));
    }

    @Test
    public void aFullBatchIsUploadedWithoutAFlush() {
        api.connector.setBaseUrl(server.url());
        // Project settings with a batch size of 3 are applied to the queue under the name "queue".
        QueueAction.forConfiguration(new ProjectSettings(Collections.<String, Object>singletonMap("options",
                Collections.singletonMap("flush", Collections.singletonMap("batchSize", 3))))).execute("queue", queue);
        send("one");
        send("two");
        settle();
        assertTrue(server.events.isEmpty());
        send("three");
        settle();
        assertEquals(3, server.events.size());
        assertEquals(0, queue.buffer.size());
    }

    @Test
    public void theIntervalUploadsWhatIsKept() {
        api.connector.setBaseUrl(server.url());
        queue.updateFlushSettings(10_000L, 100);
        send("one");
        settle();
        assertFalse(server.requests.contains("/rte/v1/mobile/track"));
        // Advancing the clock 11 s passes the 10_000 given first to updateFlushSettings, so the
        // kept event is uploaded without a flush.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(11));
        Await.until("the interval's upload", () -> server.events.size() == 1);
    }
}
