/*
 * Runs the SDK's event path under Robolectric against a local BackendServer. The flow is:
 * identify, wait for the server id, track a screen and two custom events, tap a real button in an
 * activity, flush and print the server's event list. Waiting for the server id before the later
 * events matters, because GainsightPX.track stamps each event with the server id held at that
 * moment.
 */
import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;

import app.analytics.CustomPayload;
import app.analytics.EventHandler;
import app.analytics.IdentifyPayload;
import app.analytics.ScreenPayload;
import backend.BackendServer;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ScreenEventData;
import com.gainsight.px.mobile.User;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Await;
import support.Touch;

/**
 * The host app's part: starts the SDK against the backend stand-in, sends an identify, a screen and
 * two custom events, taps a button, flushes, and prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer();
        // A batch size of 50 and an interval of 60 keep uploads from starting on their own during
        // the run, so the explicit Flush is what sends the later events.
        server.settings = "{\"options\":{\"flush\":{\"batchSize\":50,\"interval\":60}}}";
        GainsightPX sdk = new GainsightPX(RuntimeEnvironment.getApplication(), "example-api-key", server.url());

        IdentifyPayload.Builder identify = new IdentifyPayload.Builder();
        identify.user = new User();
        identify.user.putValue("id", "user-1").putValue("email", "user-1@example.com");
        sdk.track(identify);
        // The identify itself was stamped before any server id existed; events tracked after this
        // wait carry one, which shows in the aptrinsicId column.
        Await.until("the identify's upload", () -> sdk.sessionManager.serverId != null);

        ScreenPayload.ScreenPayloadBuilder screen = new ScreenPayload.ScreenPayloadBuilder();
        screen.screenEvent = new ScreenEventData("Home", "HomeActivity");
        sdk.track(screen);
        sdk.track(new CustomPayload.Builder("app_started"));
        CustomPayload.Builder purchase = new CustomPayload.Builder("purchase");
        // The (Object) cast makes singletonMap yield the Map<String, Object> that properties
        // expects.
        purchase.properties = Collections.singletonMap("amount", (Object) 42);
        sdk.track(purchase);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setText("Buy");
        FrameLayout layout = new FrameLayout(activity);
        // A fixed 300 by 100 size gives the button an area that the tap can land on.
        layout.addView(button, new FrameLayout.LayoutParams(300, 100));
        activity.setContentView(layout);
        // The activity was created after the SDK, so its window already carries the SDK's callback
        // wrapper, which turns this touch into a TAP.
        Touch.tap(activity, button);
        sdk.executor.submit(() -> { }).get(); // the tap is collected on the SDK's executor

        sdk.control(EventHandler.ControlCommand.Flush);
        // TAP is the last event queued, so once it arrives, every earlier event has also been
        // uploaded.
        Await.until("the tap's upload", () -> server.events.stream().anyMatch(e -> "TAP".equals(e.optString("type"))));

        System.out.println("Events received by the server:");
        for (JSONObject event : server.events) {
            JSONObject payload = event.optJSONObject("payload");
            // An event without an aptrinsicId prints "-" and one without a payload prints "{}".
            System.out.println("  " + event.optString("type")
                    + " session=" + event.optString("sessionId")
                    + " visitor=" + event.optString("visitorId")
                    + " aptrinsicId=" + event.optString("aptrinsicId", "-")
                    + " payload=" + (payload == null ? "{}" : payload.toString()));
        }
        server.stop();
    }
}
