package app.analytics;

import org.json.JSONObject;

public interface WebViewCallback {
    void dispatch(JSONObject data, WebViewEvent event, JSONObject payload);

    void clear();

    /**
     * Constants keep their exact spelling, so log stays lowercase unlike the others.
     */
    enum WebViewEvent {
        TRACKSURVEY, ENGAGEMENTVIEWED, ENGAGEMENTCOMPLETED, CLOSEWEBVIEW, WEBVIEWDIDMOUNT, SLIDEVIEWED, log
    }
}
