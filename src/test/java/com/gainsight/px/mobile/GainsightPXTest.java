/*
 * Runs the SDK against a local test server held by SdkHost, whose server records each request path
 * and each uploaded event; tests then assert on those records and on the SDK's own fields. The SDK
 * works on its executor and on the main looper, so tests wait in three ways: they submit an empty
 * task to the executor and take its result, idle the Robolectric main looper, or poll with Await.
 * Handlers receive payloads, activity events and control commands, and RecordingHandler captures
 * these in order. tearDown stops the server after each test.
 */
package com.gainsight.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;

import app.analytics.CustomPayload;
import app.analytics.Event;
import app.analytics.EventHandler;
import app.analytics.IdentifyPayload;
import app.analytics.PayloadRouter;
import app.analytics.ProjectSettings;
import app.analytics.ScreenPayload;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import support.Await;
import support.SdkHost;
import support.Touch;

@RunWith(RobolectricTestRunner.class)
public class GainsightPXTest {
    /**
     * Every test sets this as its first step, so tearDown can stop its server.
     */
    SdkHost host;

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** Records what the SDK hands to its handlers. */
    static class RecordingHandler extends EventHandler {
        /**
         * Holds names in arrival order: payload types, activity events and commands by enum name,
         * and the word reset for onReset, so a command and the reset callback it causes can be
         * told apart.
         */
        final List<String> calls = new ArrayList<>();

        RecordingHandler() {
            // onConfigUpdate is left empty, so settings changes are ignored by this handler.
            super(new Logger("test"), null);
        }

        @Override
        public void onConfigUpdate(ProjectSettings projectSettings, GainsightPX gainsightPX) {
        }

        @Override
        public void onPayload(Event event) {
            calls.add(event.getType().name());
        }

        @Override
        public void onActivityEvent(ActivityEvent activityEvent, Activity activity, Bundle savedInstanceState) {
            calls.add(activityEvent.name());
        }

        @Override
        public void onControl(ControlCommand cmd) {
            calls.add(cmd.name());
        }

        @Override
        public void onReset() {
            calls.add("reset");
        }
    }

    @Test
    public void startAppliesTheFetchedSettingsAndKeepsThem() throws Exception {
        host = new SdkHost("{\"session\":{\"timeout\":600},\"connection\":{\"proxyOverride\":\"PROXY/\"}}");
        // The server URL is known only once the server exists, so the placeholder in the served
        // settings is swapped before start.
        host.server.settings = host.server.settings.replace("PROXY", host.server.url());
        GainsightPX sdk = host.start();
        // A timeout of 600 in the settings becomes 600,000 ms in the session manager.
        assertEquals(600_000L, sdk.sessionManager.timeoutMillis);
        // proxyOverride replaces the base URL of the connector.
        assertEquals(host.server.url(), sdk.api.connector.baseUrl);
        assertTrue(host.server.requests.contains("/rte/v2/mobile/config"));

        host.server.stop();
        // With the server stopped this instance cannot fetch, so the timeout it reads must come
        // from settings kept by the earlier run.
        GainsightPX restarted = new GainsightPX(host.app, "test-api-key", host.server.url());
        assertEquals(600L, ValueMap.getNestedMap(restarted.settings, "session", true).getLong("timeout", 0));
    }

    @Test
    public void eventsAreCompletedAndUploaded() throws Exception {
        host = new SdkHost("{}");
        GainsightPX sdk = host.start();
        GlobalContextData global = new GlobalContextData();
        // The global context value is carried into the payload under globalContextData.
        global.putValue("plan", "gold");
        sdk.setGlobalContext(global);
        CustomPayload.Builder custom = new CustomPayload.Builder("opened_cart");
        sdk.track(custom);

        JSONObject event = host.received("the custom event", SdkHost.type("CUSTOM"));
        assertEquals("opened_cart", event.getJSONObject("payload").getJSONObject("customEventData").getString("name"));
        assertEquals("gold", event.getJSONObject("payload").getJSONObject("globalContextData").getString("plan"));
        assertEquals("com.zennovan", event.getJSONObject("context").getJSONObject("appInfo").getString("namespace"));
        assertEquals(sdk.sessionManager.getVisitorId(), event.getString("visitorId"));
        assertEquals(sdk.sessionManager.sessionId, event.getString("sessionId"));
        // The timestamp is ISO 8601 in UTC with milliseconds.
        assertTrue(event.getString("eventTimestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertNotNull(event.getString("messageId"));
    }

    @Test
    public void anIdentifyIsUploadedAtOnceAndItsServerIdIsUsedAfterwards() throws Exception {
        // A sessionMaxAutoFlush of 1 lets only the first identify go up at once, and the batch
        // size of 100 is never reached here.
        host = new SdkHost("{\"options\":{\"flush\":{\"batchSize\":100,\"sessionMaxAutoFlush\":1}}}");
        GainsightPX sdk = host.start();
        IdentifyPayload.Builder identify = new IdentifyPayload.Builder();
        identify.user = new User();
        identify.user.putValue("id", "user-1");
        sdk.track(identify);
        // The server id becomes available only after the first identify has been uploaded.
        Await.until("the server id", () -> sdk.sessionManager.serverId != null);
        assertEquals("aptrinsic-1", sdk.sessionManager.serverId);

        sdk.track(identify); // over sessionMaxAutoFlush: waits for the next flush
        sdk.track(new CustomPayload.Builder("after"));
        JSONObject after = host.received("the custom event", SdkHost.type("CUSTOM"));
        assertEquals("aptrinsic-1", after.getString("aptrinsicId"));
        // Two identifies travel in exactly two track requests; the first went alone before the
        // server id was known, so the second went up together with the custom event.
        assertEquals(2, host.server.events.stream().filter(SdkHost.type("IDENTIFY")).count());
        assertEquals(2, host.server.requests.stream().filter("/rte/v1/mobile/track"::equals).count());
    }

    @Test
    public void theSettingsAreAppliedOnTheMainLooperSoEventsSentMeanwhileAllArrive() throws Exception {
        host = new SdkHost("{}");
        // The SDK is built directly, without host.start, so the test can step through startup
        // itself.
        GainsightPX sdk = host.sdk = new GainsightPX(host.app, "test-api-key", host.server.url());
        shadowOf(Looper.getMainLooper()).idle(); // the fetch goes to the executor
        // Once the fetch task has run, its settings wait for the main looper, which is not idled
        // again, so the router has no integrations yet.
        sdk.executor.submit(() -> { }).get();
        assertNull(((PayloadRouter) sdk.handlers.get(0)).integrations);
        // Thirty events tracked before the settings are applied must all still be uploaded after
        // the flush.
        for (int i = 0; i < 30; i++) {
            sdk.track(new CustomPayload.Builder("during-start"));
        }
        sdk.control(EventHandler.ControlCommand.Flush);
        Await.until("every event", () -> host.server.events.stream().filter(SdkHost.type("CUSTOM")).count() == 30);
    }

    @Test
    public void afterShutdownNoSettingsAreFetchedOrScheduled() throws Exception {
        host = new SdkHost("{\"ttl\":1}");
        GainsightPX sdk = host.sdk = new GainsightPX(host.app, "test-api-key", host.server.url());
        shadowOf(Looper.getMainLooper()).idle(); // the first fetch goes to the executor
        sdk.executor.submit(() -> { }).get(); // and its settings wait for the main looper
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the executor until it is released, so the next fetch stays queued
        // behind it.
        sdk.executor.submit(() -> { hold.await(); return null; });
        sdk.settingsFetch.run(); // the next fetch comes due and waits on the executor
        // Shutdown lands while that fetch is still waiting.
        sdk.control(EventHandler.ControlCommand.Shutdown);
        hold.countDown();
        sdk.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle(); // the first fetch's settings are applied
        // Only the first fetch reached the server, and no further fetch is left scheduled on the
        // main handler.
        assertEquals(1, host.server.requests.stream().filter("/rte/v2/mobile/config"::equals).count());
        assertFalse(GainsightPX.mainHandler.hasCallbacks(sdk.settingsFetch));
    }

    @Test
    public void aSessionEndsAfterTheTimeoutAndIdsPersist() throws Exception {
        host = new SdkHost("{\"session\":{\"timeout\":60}}");
        GainsightPX sdk = host.start();
        String first = sdk.sessionManager.getSessionId();
        assertEquals(first, sdk.sessionManager.getSessionId());
        // Moving the last activity 61,000 ms back passes the 60 s timeout, so the next
        // getSessionId starts a new session.
        sdk.sessionManager.lastActivityTime -= 61_000;
        String second = sdk.sessionManager.getSessionId();
        assertNotEquals(first, second);
        JSONObject started = host.received("the new session", event -> second.equals(event.optString("sessionId"))
                && "SESSION_INITIALIZED".equals(event.optString("type")));
        // The event for the new session names the old one in oldSession.
        assertEquals(first, started.getJSONObject("payload").getString("oldSession"));

        Await.until("the server id", () -> sdk.sessionManager.serverId != null);
        SdkHost.settleQueue(sdk); // the id is stored
        // A restart within the timeout takes the visitor id, the server id and the session id from
        // storage.
        GainsightPX restarted = new GainsightPX(host.app, "test-api-key", host.server.url());
        assertEquals(sdk.sessionManager.getVisitorId(), restarted.sessionManager.getVisitorId());
        assertEquals("aptrinsic-1", restarted.sessionManager.serverId);
        assertEquals(second, restarted.sessionManager.getSessionId());

        // started again after the kept session has expired: the new session names the kept one
        restarted.prefs.edit().putLong("px-session-timestamp", System.currentTimeMillis() - 61_000).commit();
        // This start finds the stored timestamp 61 s old, so another session begins and names the
        // second one as old.
        String third = host.start().sessionManager.getSessionId();
        JSONObject afterRestart = host.received("the session after the restart", event -> third.equals(event.optString("sessionId"))
                && "SESSION_INITIALIZED".equals(event.optString("type")));
        assertEquals(second, afterRestart.getJSONObject("payload").getString("oldSession"));
    }

    @Test
    public void aTapOnAViewIsUploadedWithItsPath() throws Exception {
        host = new SdkHost("{}");
        GainsightPX sdk = host.start();
        // The tapped button is the second child of the layout, after another Button.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(new Button(activity));
        layout.addView(button);
        activity.setContentView(layout);
        Touch.tap(activity, button);
        sdk.executor.submit(() -> { }).get();

        JSONObject tap = host.received("the tap", SdkHost.type("TAP"));
        JSONObject clickEventData = tap.getJSONObject("payload").getJSONObject("clickEventData");
        assertEquals(1, clickEventData.getInt("points"));
        // The last element of the path describes the tapped button.
        JSONObject target = clickEventData.getJSONArray("viewElements").getJSONObject(clickEventData.getJSONArray("viewElements").length() - 1);
        assertEquals("Button", target.getString("className"));
        // Both counts start at 1: the target is the second child and the second Button, so each is
        // 2.
        assertEquals(2, target.getInt("childN"));
        assertEquals(2, target.getInt("childClassN"));

        Touch.press(activity, layout.getChildAt(0), 1000); // a long press is a tap too
        sdk.executor.submit(() -> { }).get();
        sdk.control(EventHandler.ControlCommand.Flush);
        // Waits until both taps, the quick one and the 1000 ms press, have arrived.
        Await.until("the long press", () -> host.server.events.stream().filter(SdkHost.type("TAP")).count() == 2);
    }

    @Test
    public void aTwoFingerHoldShowsTheLastScreen() throws Exception {
        host = new SdkHost("{}");
        GainsightPX sdk = host.start();
        ScreenPayload.ScreenPayloadBuilder screen = new ScreenPayload.ScreenPayloadBuilder();
        screen.screenEvent = new ScreenEventData("Checkout", "CheckoutActivity");
        sdk.track(screen);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The two pointers need distinct ids.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second pointer goes down with its index, 1, shifted into the action, so two fingers
        // are down at once.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Five seconds of main-looper time pass while both fingers are held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The toast shows the name and class of the screen tracked last.
        assertEquals("Screen Name: Checkout\nScreen Class: CheckoutActivity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAppsLifecycleBecomesEventsAndReachesEveryHandler() throws Exception {
        host = new SdkHost("{}");
        GainsightPX sdk = host.start();
        RecordingHandler recorder = new RecordingHandler();
        // The recorder is added after start, so it sees only what happens from here on.
        sdk.handlers.add(recorder);
        // The install event was already sent during start.
        assertTrue(host.received("the install", SdkHost.type("APP_INSTALLED")) != null);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping sends the app to the background; starting and resuming opens it
        // again with fromBackground true.
        activity.pause().stop();
        activity.start().resume();
        JSONObject opened = host.received("the second opening", event -> "APP_OPENED".equals(event.optString("type"))
                && event.optJSONObject("payload").optBoolean("fromBackground"));
        assertEquals("1.0", opened.getJSONObject("payload").getString("version"));
        assertEquals(1, opened.getJSONObject("payload").getInt("build"));
        host.received("the backgrounding", SdkHost.type("APP_BACKGROUNDED"));
        assertTrue(recorder.calls.containsAll(List.of("ActivityCreated", "ActivityStarted", "ActivityResumed",
                "ActivityPaused", "ActivityStopped", "APP_OPENED", "APP_BACKGROUNDED")));

        // Raising the package version and starting again makes the SDK report an update with the
        // stored previous version; previousBuild comes back as a string, while build above is a
        // number.
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        info.versionName = "2.0";
        info.versionCode = 2;
        host.start();
        JSONObject updated = host.received("the update", SdkHost.type("APP_UPDATED"));
        assertEquals("1.0", updated.getJSONObject("payload").getString("previousVersion"));
        assertEquals("1", updated.getJSONObject("payload").getString("previousBuild"));
        assertEquals("2.0", updated.getJSONObject("payload").getString("version"));
    }

    @Test
    public void controlCommandsReachEveryHandler() throws Exception {
        host = new SdkHost("{}");
        GainsightPX sdk = host.start();
        RecordingHandler recorder = new RecordingHandler();
        sdk.handlers.add(recorder);
        IdentifyPayload.Builder identify = new IdentifyPayload.Builder();
        identify.account = new Account();
        identify.account.putValue("id", "account-1");
        sdk.track(identify);
        sdk.control(EventHandler.ControlCommand.Reset);
        sdk.control(EventHandler.ControlCommand.Shutdown);
        // Reset reaches onReset before onControl, and Shutdown also triggers onReset first, so
        // reset appears before each command name.
        assertEquals(List.of("IDENTIFY", "reset", "Reset", "reset", "Shutdown"), recorder.calls);
        // The first handler is the payload router, which is marked stopped after shutdown.
        assertTrue(((PayloadRouter) sdk.handlers.get(0)).stopped);
    }
}
