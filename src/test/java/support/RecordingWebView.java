package support;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Remembers the last WebView that loaded a page, so that a test can play the WebView engine's part
 * (page finished, the page's messages) for the engagement dialog.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static volatile WebView last;

    @RealObject
    WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        last = real;
    }
}
