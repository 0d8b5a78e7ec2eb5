/*
 * Moves a WebView into a transparent dialog that fills the activity window, and exchanges messages
 * with the page. show detaches the view from any parent, styles the dialog window and posts
 * dialog.show to the activity's decor view. The page's script calls postMessage with a JSON object
 * holding an action and properties. A close action dismisses the dialog; other actions with a
 * trackingType are forwarded to the WebViewCallback along with meta. Dismissal and a failure
 * during setup both clear the listener and turn the display state off.
 */
package app.analytics;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gainsight.px.mobile.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Shows a WebView full screen in a transparent dialog and relays its script messages. Dismissing
 * the dialog turns the display state off and reports it closed.
 */
public class WebViewDialog implements Dialog.OnDismissListener
{
    public Dialog dialog;
    public WebViewCallback listener;
    public JSONObject meta;
    /**
     * Must be a DisplayLog, since dismissal and setup failure cast it to one to turn enabled off.
     */
    public Processor.Listener displayState;
    public WebView webView;
    /**
     * Y of the last finger lift in the WebView, in view coordinates; 0 until the first tap.
     */
    public float touchY;

    public WebViewDialog(final WebViewCallback listener, final Processor.Listener displayState, final JSONObject meta)
    {
        this.meta = meta;
        this.listener = listener;
        this.displayState = displayState;
    }

    public void show(final Activity activity, final WebView webView) {
        // A null argument keeps the WebView from an earlier show; if there is none, nothing
        // happens.
        if (webView != null) {
            this.webView = webView;
            webView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchY = event.getY();
                    }
                    // Returning false leaves the touch for the WebView to handle as usual.
                    return false;
                }
            });
        }
        if (this.webView != null) {
            // A view that still has a parent can't be set as another window's content, so it is
            // detached first.
            final ViewGroup viewGroup = (ViewGroup) this.webView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(this.webView);
            }
            try {
                dialog = new Dialog(activity, R.style.eng_dialog);
                dialog.setOnDismissListener(this);
                dialog.setContentView(this.webView);
                final Window window = this.dialog.getWindow();
                if (window != null) {
                    // With a transparent background and no dim, the page draws over the activity.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
                    window.setDimAmount(0.0f);
                    window.setWindowAnimations(0);
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        // The extra is written back to the intent so a later show keeps full
                        // screen after the activity's own flag changes.
                        boolean fullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                        if (activity.getIntent().getExtras() != null) {
                            if (activity.getIntent().getExtras().getBoolean("com.gainsight.px.mobile.isInFullScreen")) {
                                fullScreen = true;
                            }
                        }
                        if (fullScreen) {
                            activity.getIntent().putExtra("com.gainsight.px.mobile.isInFullScreen", true);
                            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        else {
                            window.setStatusBarColor(Color.TRANSPARENT);
                        }
                        // Content is laid out behind the status bar.
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
                // Posting runs show on the UI thread after pending work; a finishing activity gets
                // no dialog.
                if (!activity.isFinishing()) {
                    activity.getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                }
            } catch (Exception e) {
                ((DisplayLog) this.displayState).enabled = false;
                if (this.listener != null) {
                    this.listener.clear();
                }
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        ((DisplayLog) this.displayState).enabled = false;
        // The listener is cleared after every dismissal, whatever caused it.
        if (this.listener != null) {
            this.listener.clear();
        }
    }

    /**
     * Called by page script through the JavaScript bridge, on a WebView thread rather than the
     * main thread.
     */
    @JavascriptInterface
    public void postMessage(final String message) {
        try {
            final JSONObject jsonObject = new JSONObject(message);
            // The action is upper-cased with Locale.US, so "closeWebView" maps to CLOSEWEBVIEW. A
            // missing action, bad JSON or an unknown name throws, and the catch drops the message.
            final WebViewCallback.WebViewEvent event = WebViewCallback.WebViewEvent.valueOf(jsonObject.getString("action").toUpperCase(Locale.US));
            final JSONObject properties = jsonObject.optJSONObject("properties");
            if (event == WebViewCallback.WebViewEvent.CLOSEWEBVIEW) {
                if (this.dialog != null) {
                    this.dialog.dismiss();
                }
            }
            else if (properties != null) {
                // optString gives "" when trackingType is absent, so such messages, like ones
                // without properties, are not forwarded.
                final String trackingType = properties.optString("trackingType");
                if (trackingType != null && !trackingType.isEmpty() && this.listener != null) {
                    this.listener.dispatch(this.meta, event, properties);
                }
            }
        }
        catch (Exception ex) {
        }
    }
}
