/*
 * Runs the engagement flow under Robolectric, with WebViews recorded by the RecordingWebView
 * shadow, against a local BackendServer whose settings turn engagements on and point the render
 * package at the server itself. The order of steps matters: the render package must be cached and
 * the engagement fetched before any purchase is tracked. Fetching depends on the identify's upload
 * bringing back a server id and on the main looper passing the post-flush delay. The purchases
 * then drive EngagementController's rule check. The example plays the page's side through the
 * WebView client and the "gpx" JavaScript interface, then flushes so the server records the
 * ENGAGEMENT event.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import app.analytics.CustomPayload;
import app.analytics.EngagementController;
import app.analytics.EventHandler;
import app.analytics.IdentifyPayload;
import app.analytics.WebViewDialog;
import backend.BackendServer;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.User;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import support.Await;
import support.SdkHost;
import support.RecordingWebView;

/**
 * The host's part for an engagement: the server holds one engagement for the custom event
 * "purchase" with an amount over 10. The example sends a purchase of 5 (no dialog) and one of 42,
 * plays the WebView's part (page finished, one engagementViewed and one closeWebView message), and
 * prints the dialog state, the injected render script and the ENGAGEMENT event the server received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EngagementExample {
    /**
     * The single rule set requires the custom event named "purchase" and a numeric "amount"
     * greaterThan 10, so an amount of 5 fails (5 > 10 is false) and 42 passes.
     */
    public static final String ENGAGEMENT = "{\"ttl\":0,\"executionId\":\"execution-1\",\"executionTimestamp\":1700000000000,"
            + "\"contentLocale\":\"en\",\"engagementPayload\":{\"engagementId\":\"purchase-offer\",\"engagementVersion\":\"1\","
            + "\"ruleEngineVersion\":\"0.1\",\"qualificationScope\":{\"type\":\"ONCE_PER_SESSION\"},"
            + "\"content\":{\"id\":\"content-1\",\"contentType\":\"dialog\",\"title\":\"Thanks for your purchase\"},"
            + "\"rules\":{\"ruleSets\":[{\"id\":\"customEvents\",\"rules\":["
            + "{\"id\":\"aptrinsicInternalEventName\",\"value\":\"purchase\"},"
            + "{\"id\":\"amount\",\"type\":\"number\",\"operator\":\"greaterThan\",\"value\":10}]}]}}}";

    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer();
        // This is set before the SDK is constructed, because the constructor schedules the first
        // settings fetch with no delay; the render fileLocation makes the SDK download its package
        // from this same server.
        server.settings = "{\"engagement\":{\"enabled\":true,\"delayAfterFlushInMillis\":500,"
                + "\"render\":{\"version\":\"1\",\"fileLocation\":\"" + server.url() + BackendServer.RENDER_PATH + "\"}}}";
        server.engagements.put("purchase-offer", new JSONObject(ENGAGEMENT));
        Application app = RuntimeEnvironment.getApplication();
        GainsightPX sdk = new GainsightPX(app, "example-api-key", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 holds the EngagementController because the GainsightPX constructor adds the
        // payload router, then the engagement controller, then the editor, in that order.
        EngagementController engagements = (EngagementController) sdk.handlers.get(1);
        // The engagement page cannot be loaded until index.html has been unpacked under the cache
        // directory's gpx_eng/render folder.
        Await.until("the render package", () -> new File(app.getCacheDir(), "gpx_eng/render/index.html").exists());

        IdentifyPayload.Builder identify = new IdentifyPayload.Builder();
        identify.user = new User();
        identify.user.putValue("id", "user-1");
        // GainsightPX.track calls onReset on every handler after an IDENTIFY, and the identify's
        // upload is what yields the server id awaited next.
        sdk.track(identify);
        Await.until("the server id", () -> sdk.sessionManager.serverId != null);
        SdkHost.settleQueue(sdk); // the upload's answer has reached every handler
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // delayAfterFlushInMillis
        // This reads storedData from the test thread while the engagement thread fills it, so the
        // check is polled rather than read once.
        Await.until("the fetched engagement", () -> engagements.storedData.optJSONObject("metaData").has("purchase-offer"));

        // This amount fails the greaterThan 10 rule, so no WebView should be created.
        sdk.track(purchase(5));
        // Without this wait, the next line could read RecordingWebView.last before the engagement
        // thread has evaluated the purchase.
        settle(engagements);
        System.out.println("After a purchase of 5, dialog opened: " + (RecordingWebView.last != null));

        sdk.track(purchase(42));
        // A matching purchase ends with a WebView being created, so its appearance is what the
        // example waits for here.
        Await.until("the engagement's page", () -> RecordingWebView.last != null);
        WebView webView = RecordingWebView.last;
        System.out.println("After a purchase of 42, page loaded: " + shadowOf(webView).getLastLoadedUrl());
        // The shadow WebView loads nothing and fires no client callbacks, so the example calls
        // onPageFinished itself with the URL that was loaded; the injected render script printed
        // next depends on this call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        System.out.println("Injected: " + shadowOf(webView).getLastEvaluatedJavascript());
        // Work posted to the main looper, such as showing the dialog, runs only when the looper is
        // idled, so getLatestDialog would otherwise miss it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog showing: " + dialog.isShowing());

        // The page reaches the SDK through the JavaScript interface registered under "gpx";
        // calling postMessage here does what the page's script would do.
        WebViewDialog page = (WebViewDialog) shadowOf(webView).getJavascriptInterface("gpx");
        page.postMessage("{\"action\":\"engagementViewed\",\"properties\":{\"trackingType\":\"engagementViewed\"}}");
        page.postMessage("{\"action\":\"closeWebView\"}");
        // The closeWebView message takes effect on the main looper, so it is idled before the
        // dialog's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Dialog showing after closeWebView: " + dialog.isShowing());

        // The engagementViewed message should leave an ENGAGEMENT event in the queue, and Flush
        // makes it upload now rather than when the batch fills or the interval passes.
        sdk.control(EventHandler.ControlCommand.Flush);
        Await.until("the ENGAGEMENT event", () -> server.events.stream().anyMatch(e -> "ENGAGEMENT".equals(e.optString("type"))));
        for (JSONObject event : server.events) {
            if ("ENGAGEMENT".equals(event.optString("type"))) {
                System.out.println("Server received: ENGAGEMENT " + event.getJSONObject("payload"));
            }
        }
        server.stop();
    }

    /**
     * The (Object) cast makes singletonMap produce a Map<String, Object>, which is the type the
     * properties field takes.
     */
    static CustomPayload.Builder purchase(int amount) {
        CustomPayload.Builder builder = new CustomPayload.Builder("purchase");
        builder.properties = Collections.singletonMap("amount", (Object) amount);
        return builder;
    }

    /** Waits until the engagement thread has evaluated what was sent before. */
    static void settle(EngagementController engagements) {
        // A runnable posted to the engagement handler runs only after every message posted before
        // it, so once it sets the flag, the earlier purchase has been evaluated.
        AtomicBoolean done = new AtomicBoolean();
        engagements.handler.post(() -> done.set(true));
        Await.until("the engagement thread", done::get);
    }
}
