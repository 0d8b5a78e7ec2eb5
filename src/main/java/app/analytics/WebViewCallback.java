package app.analytics;

import org.json.JSONObject;

public interface WebViewCallback {
    void dispatch(JSONObject data, WebViewEvent event, JSONObject payload);

    void clear();

    /**
     * Upper case, as WebViewDialog looks up a page's action upper-cased.
     */
    enum WebViewEvent {
        TRACKSURVEY, ENGAGEMENTVIEWED, ENGAGEMENTCOMPLETED, CLOSEWEBVIEW, WEBVIEWDIDMOUNT, SLIDEVIEWED, LOG
    }
}
