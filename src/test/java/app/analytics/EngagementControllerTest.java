/*
 * Runs the engagement controller end to end under Robolectric against a local backend that serves
 * settings, engagements and a render package. setUp defines one engagement, "offer", shown once
 * per session on a purchase event with amount above 10 and rendering dialog content, then waits
 * for the render package to be unpacked. identifyAndFetch and purchase drive the SDK, then wait on
 * the controller's handler and the main looper so assertions see finished work; showPage also
 * completes the page load by hand and returns the page's gpx bridge.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;

import backend.BackendServer;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.User;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import support.Await;
import support.RecordingWebView;
import support.SdkHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EngagementControllerTest {
    SdkHost host;
    GainsightPX sdk;
    EngagementController engagements;

    @Before
    public void setUp() throws Exception {
        // The last created WebView is static, so it is cleared to keep one test's page from being
        // seen by the next.
        RecordingWebView.last = null;
        host = new SdkHost("");
        host.server.settings = settings("1");
        // The custom rule's extra text adds a condition on the purchase's amount property: greater
        // than 10.
        host.server.engagements.put("offer", RuleEvaluatorTest.engagement("offer", "ONCE_PER_SESSION",
                RuleEvaluatorTest.customRule("purchase", ",{\"id\":\"amount\",\"type\":\"number\",\"operator\":\"greaterThan\",\"value\":10}"))
                .put("executionId", "execution-1"));
        // This content object is what the page is later asked to render.
        host.server.engagements.get("offer").getJSONObject("engagementPayload").put("content", new JSONObject("{\"id\":\"content-1\",\"contentType\":\"dialog\"}"));
        sdk = host.start();
        engagements = (EngagementController) sdk.handlers.get(1);
        Robolectric.buildActivity(Activity.class).setup();
        // setUp ends only once the render package is unpacked into the cache directory, where the
        // dialog page is loaded from.
        Await.until("the render package", () -> new File(host.app.getCacheDir(), "gpx_eng/render/index.html").exists());
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Sync every 60 s, throttling and post-flush delay of 100 ms, and a render package of the
     * given version fetched from the local server; a changed version causes a new download.
     */
    String settings(String renderVersion) {
        return "{\"engagement\":{\"enabled\":true,\"delayAfterFlushInMillis\":100,\"syncIntervalInSec\":60,\"throttlingTime\":100,"
                + "\"render\":{\"version\":\"" + renderVersion + "\",\"fileLocation\":\"" + host.server.url() + BackendServer.RENDER_PATH + "\"}}}";
    }

    void identifyAndFetch() {
        IdentifyPayload.Builder identify = new IdentifyPayload.Builder();
        identify.user = new User();
        identify.user.putValue("id", "user-1");
        sdk.track(identify);
        // Engagements are fetched for the server id, so the test waits for the session manager to
        // receive it.
        Await.until("the server id", () -> sdk.sessionManager.serverId != null);
        SdkHost.settleQueue(sdk); // the handlers have been told of the new id
        // Advances the main looper by 100 ms, the delayAfterFlushInMillis from settings, so work
        // delayed by that much runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Await.until("the fetched engagement", () -> engagements.storedData.optJSONObject("metaData").has("offer"));
    }

    void purchase(int amount) {
        CustomPayload.Builder builder = new CustomPayload.Builder("purchase");
        builder.properties = Map.of("amount", amount);
        sdk.track(builder);
        AtomicBoolean done = new AtomicBoolean();
        // The marker runs after the messages already queued on the controller's handler; the idle
        // that follows runs anything posted to the main thread.
        engagements.handler.post(() -> done.set(true));
        Await.until("the evaluation", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A purchase opens a dialog; the page has loaded. Returns the page's gpx interface. */
    WebViewDialog showPage() {
        RecordingWebView.last = null;
        purchase(42);
        Await.until("the page", () -> RecordingWebView.last != null);
        WebView webView = RecordingWebView.last;
        // Robolectric does not load the page, so the client's onPageFinished is called by hand
        // with the last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return (WebViewDialog) shadowOf(webView).getJavascriptInterface("gpx");
    }

    long renderDownloads() {
        return host.server.requests.stream().filter(BackendServer.RENDER_PATH::equals).count();
    }

    @Test
    public void theRenderPackageIsDownloadedOncePerVersion() throws Exception {
        assertEquals(1, renderDownloads());
        // Restarting with the same render version must not download again.
        host.start().executor.submit(() -> { }).get(); // after the settings update and any download it started
        assertEquals(1, renderDownloads());
        host.server.settings = settings("2");
        host.start();
        // Version "2" differs from the unpacked "1", so this start fetches the package a second
        // time.
        Await.until("the second version", () -> renderDownloads() == 2);
    }

    @Test
    public void engagementsAreFetchedForTheServerIdAndSynced() throws Exception {
        identifyAndFetch();
        assertTrue(new File(host.app.getFilesDir(), "gpx_eng/" + engagements.historyFileName).exists());

        host.server.engagements.clear();
        host.server.engagements.put("later", RuleEvaluatorTest.engagement("later", "ONCE", RuleEvaluatorTest.customRule("x", "")));
        // Moving the clock 61 s, past syncIntervalInSec of 60, triggers a sync that replaces the
        // stored engagements, so "offer" is gone afterwards.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Await.until("the sync", () -> engagements.storedData.optJSONObject("metaData").has("later"));
        assertFalse(engagements.storedData.optJSONObject("metaData").has("offer"));
    }

    @Test
    public void onlyAMatchingEventOpensTheDialogWithTheRenderedContent() {
        identifyAndFetch();
        // An amount of 5 fails the greaterThan 10 condition, so no WebView is created.
        purchase(5);
        assertNull(RecordingWebView.last);

        purchase(42);
        Await.until("the page", () -> RecordingWebView.last != null);
        WebView webView = RecordingWebView.last;
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("gpx_eng/render/index.html"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // After the page finishes, the engagement's content is passed to window.ui.render as JSON.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("window.ui.render({\"content\":{\"id\":\"content-1\""));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void thePagesMessagesAreReportedAndCloseTheDialog() throws Exception {
        identifyAndFetch();
        WebViewDialog page = showPage();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // engagementViewed becomes an ENGAGEMENT event with the engagement and execution ids, and
        // is recorded in history under the current session id.
        page.postMessage("{\"action\":\"engagementViewed\",\"properties\":{\"trackingType\":\"engagementViewed\"}}");
        JSONObject event = host.received("the ENGAGEMENT event", SdkHost.type("ENGAGEMENT")).getJSONObject("payload").getJSONObject("engagementTracking");
        assertEquals("engagementViewed", event.getString("trackingType"));
        assertEquals("offer", event.getString("engagementId"));
        assertEquals("execution-1", event.getString("executionId"));
        assertTrue(engagements.storedData.getJSONObject("history").getJSONObject("offer").has(sdk.sessionManager.getSessionId()));
        page.postMessage("{\"action\":\"log\",\"properties\":{\"trackingType\":\"log\"}}");
        host.received("the log event", logged -> logged.toString().contains("\"trackingType\":\"log\""));

        // closeWebView dismisses the dialog, turns rendering off and clears the pending display
        // task.
        page.postMessage("{\"action\":\"closeWebView\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(engagements.renderState.enabled);
        assertNull(engagements.displayTask);
    }

    @Test
    public void afterTheThrottlingTimeTheOtherEngagementShowsAndAViewWithoutContentIsReported() throws Exception {
        // A second engagement on the same event, without a content object.
        host.server.engagements.put("plain", RuleEvaluatorTest.engagement("plain", "ONCE_PER_SESSION", RuleEvaluatorTest.customRule("purchase", "")));
        identifyAndFetch();
        Await.until("both engagements", () -> engagements.storedData.optJSONObject("metaData").has("plain"));
        // Each engagement shows once per session, so the second purchase shows the one not yet
        // shown; only that both views arrive is asserted, not their order.
        for (int shown = 0; shown < 2; shown++) {
            WebViewDialog page = showPage();
            page.postMessage("{\"action\":\"engagementViewed\",\"properties\":{\"trackingType\":\"engagementViewed\"}}");
            page.postMessage("{\"action\":\"closeWebView\"}");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(150); // past the throttling time of 100 ms
        }
        host.received("the view without content", event -> event.toString().contains("\"engagementId\":\"plain\""));
        host.received("the view with content", event -> event.toString().contains("\"engagementId\":\"offer\""));
    }

    @Test
    public void rotatingWithNoEngagementShownShowsNone() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Configuration landscape = new Configuration(activity.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Activity rotated = activity.get();
        activity.configurationChange(landscape);
        // Android creates the new activity with the old one's intent
        Robolectric.buildActivity(Activity.class, rotated.getIntent()).setup();
        // Rotating with nothing displayed must not make any handler log a failure.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("Handler failed")));
        assertNull(engagements.displayTask);
    }
}
