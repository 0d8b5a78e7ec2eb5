/*
 * Binds a rendering client to a WebView and then loads a local index file into it. It runs as a
 * Runnable because WebView calls must happen on the thread that owns the view. The client comes
 * from the EngagementResources instance and is given the content object found under
 * engagementPayload in that instance's JSON.
 */
package app.analytics;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;

public class EngagementLoader implements Runnable {
    public final EngagementResources engagement;
    public final WebView webView;
    public final WebViewDialog listener;
    public final String renderName;
    public final File indexFile;
    public final Activity activity;

    public EngagementLoader(EngagementResources engagement,
                            WebView webView,
                            Activity activity,
                            WebViewDialog listener,
                            String renderName,
                            File indexFile) {
        this.engagement = engagement;
        this.webView = webView;
        this.activity = activity;
        this.listener = listener;
        this.renderName = renderName;
        this.indexFile = indexFile;
    }

    @Override
    public void run() {
        // The client is set before loading so that its onPageFinished handles this page.
        webView.setWebViewClient(engagement.new RenderClient(activity, listener, engagement.json.optJSONObject("engagementPayload").optJSONObject("content"), renderName));
        webView.loadUrl("file:///" + indexFile);
    }


}
