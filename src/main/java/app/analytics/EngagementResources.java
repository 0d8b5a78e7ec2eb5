/*
 * Prepares a cache folder of rendering resources by unzipping an assets pack when the folder is
 * empty. It also supplies the WebView client that pushes engagement content into the loaded page.
 * process fills the cache under a lock and records success in a static flag that every instance
 * shares. RenderClient is an inner class, so each one is created through an EngagementResources
 * instance. Its onPageFinished builds one JSON argument, runs window.ui.render with it, and then
 * asks the WebViewDialog to show the view.
 */
package app.analytics;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gainsight.px.mobile.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EngagementResources extends Processor {


    /**
     * Static, so once any instance finds the cache populated, later process calls on any instance
     * return true without touching the disk.
     */
    public static boolean ready = false;

    public EngagementResources(JSONObject json, Processor.Listener listener) {
        super(json, listener);
    }

    @Override
    public boolean process(Logger logger, File cacheDir, File assetsPack) {
        logger.info("prepare for " + EngagementResources.class.getSimpleName());

        if (!ready) {
            //We want only one thread in the time to access the resources
            synchronized (DisplayLog.class) {
                // Checked again after the lock is taken, because another thread may have set it
                // while this one waited.
                if (!ready) {
                    logger.info("prepare for " + this.getClass().getSimpleName() + " - not ready");
                    if (cacheDir.exists() || cacheDir.mkdir()) {
                        String[] fileNames = cacheDir.list();
                        // File.list returns null on an I/O error, and this branch treats that the
                        // same as an empty folder, so the pack is unzipped in both cases.
                        if (fileNames == null || fileNames.length == 0) {
                            //Cache folder is empty, so unzip the resources pack into it
                            SdkUtils.unzip(assetsPack.getAbsolutePath(), cacheDir.getAbsolutePath());
                            fileNames = cacheDir.list();
                            // Success is reported by whether the folder now has entries, but ready
                            // is not set here. The next call finds the files and sets it through
                            // the else branch.
                            return (fileNames != null && fileNames.length > 0);
                        } else {
                            ready = true;
                        }
                    } else {
                        // ready is still false inside this block, so a folder that can be neither
                        // found nor created yields false.
                        logger.debug("Unable to create cache folder for eng. resources");
                        return ready;
                    }
                }
            }
        }

        logger.info("prepare for " + EngagementResources.class.getSimpleName() + " - done");
        return ready;
    }

    /**
     * Holds what onPageFinished needs: the JSON content to render, the activity used for screen
     * metrics and for display, the dialog that shows the view, and the render name reported among
     * the versions.
     */
    public class RenderClient extends WebViewClient {

        public JSONObject content;
        public WebViewDialog listener;
        public Activity activity;
        public String renderName;

        public RenderClient(Activity activity, WebViewDialog listener, JSONObject content, String renderName) {
            this.listener = listener;
            this.content = content;
            this.activity = activity;
            this.renderName = renderName;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            String js = null;

            try {


                boolean isInitialOrientationPortrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                // Both heights stay 0 below API 27, so older devices send 0 to the page.
                int statusHeight = 0;
                int navigationHeight = 0;

                //Notch support from API level 27
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    boolean fullscreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                    final float density = activity.getResources().getDisplayMetrics().density;
                    Rect safeInsets = new Rect();
                    // The frame's edges are pixel coordinates; the smaller value of each opposite
                    // pair, divided by density, gives dp. Example: top 72 and bottom 2160 at
                    // density 3.0 give 24.
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(safeInsets);
                    // In portrait the status value comes from the top/bottom pair and the
                    // navigation value from the left/right pair; landscape swaps them.
                    if (isInitialOrientationPortrait) {
                        statusHeight = (int) (Math.min(safeInsets.top, safeInsets.bottom) / density);
                        navigationHeight = (int) (Math.min(safeInsets.left, safeInsets.right) / density);
                    } else {
                        statusHeight = (int) (Math.min(safeInsets.left, safeInsets.right) / density);
                        navigationHeight = (int) (Math.min(safeInsets.top, safeInsets.bottom) / density);
                    }
                    // when application is in fullscreen mode (but this doesn't include edge to edge mode when
                    // applications layout is extended to region under notch) notches are not part of screen
                    if (fullscreen) {
                        navigationHeight = 0;
                    }

                }

                JSONObject result = new JSONObject();
                JSONObject params = new JSONObject();
                JSONObject versions = new JSONObject();

                params.put("platform", "ANDROID");
                params.put("portraitNotchHeight", statusHeight);
                params.put("landscapeNotchHeight", navigationHeight);
                params.put("isInitialOrientationPortrait", isInitialOrientationPortrait);
                try {
                    // getPackageInfo is the call that can throw, so on failure versions stays
                    // empty but is still attached to params, and the render goes ahead without
                    // version data.
                    PackageInfo pInfo = view.getContext().getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0);
                    versions.put("sdk", "1.1.0");
                    versions.put("render", this.renderName);
                    versions.put("app", pInfo.versionName);

                } catch (PackageManager.NameNotFoundException e) {

                }

                params.put("versions", versions);
                result.put("content", content);
                result.put("params", params);

                // The JSON text is spliced straight in as the call's argument object, e.g.
                // window.ui.render({"content":...,"params":...});
                js = "window.ui.render(" + result.toString() + ");";


                Log.i(EngagementResources.class.getName(), "Script: " + js);

            } catch (JSONException e) {

            }


            // js stays null if any put failed; then no script runs and the dialog is not shown.
            if (js != null) {
                // evaluateJavascript exists from API 19. Older versions run the script by loading
                // a javascript: URL and get no result callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Log.i(EngagementResources.class.getName(), "Script: " + js);
                    view.evaluateJavascript(js, new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                            Log.i(EngagementResources.class.getName(), "onReceiveValue: " + value);

                        }
                    });
                } else {
                    view.loadUrl("javascript:" + js);
                    Log.i(EngagementResources.class.getName(), "evaluateJavascript");
                }

                // The dialog is shown right after the script is started, and only when an activity
                // was supplied.
                if (activity != null) {
                    listener.show(activity, view);
                }
            }
        }


    }

}
