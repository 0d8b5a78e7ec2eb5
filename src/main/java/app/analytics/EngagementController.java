/*
 * Decides whether and when to show in-app engagements, and keeps their rule data, view history and
 * render files on disk. Config updates arriving through onConfigUpdate turn the feature on,
 * download a new render bundle when its version changes, load the stored engagement JSON from a
 * per-API-key file, and start the fetch and the periodic sync with the server. Incoming events go
 * through onPayload, which checks the throttling history and asks the rule evaluator for an
 * engagement; showEngagement then builds a WebView and posts an EngagementLoader onto the current
 * activity. Viewed events reported back through dispatch extend the history and rewrite the file.
 * The storedData object is used from the handler thread, the executor and the UI thread, and most
 * of its reads and writes are wrapped in synchronized (storedData).
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ValueMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as an event handler fed by the SDK and as the WebViewCallback handed to each
 * WebViewDialog, so events from the dialog come back through dispatch.
 */
public class EngagementController extends EventHandler implements WebViewCallback {
    /**
     * Shared with every dialog. Its enabled flag marks that an engagement is on screen and blocks
     * new ones in onPayload and showEngagement; primaryFile and secondaryFile point at the
     * unpacked render directories.
     */
    public final DisplayLog renderState;
    public SessionManager sessionInfo;
    /**
     * In-memory copy of the engagement file, with the sections metaData (engagement records keyed
     * by id), triggers and history. It is final because it also serves as the lock object across
     * threads.
     */
    public final JSONObject storedData;
    public String apiKey;
    public Context context;
    public Handler handler;
    public RuleEvaluator selector;
    public EngagementApi fetcher;
    public ExecutorService executor;
    public SharedPreferences preferences;
    public WeakReference<Activity> activityRef;
    /**
     * Engagement picked while no live activity was available; the next ActivityResumed retries it,
     * and the UI-thread part of showEngagement sets it back to null.
     */
    public JSONObject pendingEngagement;
    /**
     * Version of the render bundle that was last downloaded and unzipped. It is read from
     * preferences on each enabled config update and stays null until a download has succeeded.
     */
    public String renderVersion;
    public File filesDir = null;
    public File cacheDir = null;
    public Runnable syncRunnable;
    public boolean enabled = false;
    /**
     * Seconds between sync calls. syncEngagements multiplies it by 1000 for postDelayed, so the
     * default of 300 gives a delay of 300000 ms.
     */
    public long syncIntervalSec = 5 * 60;
    public long flushDelayMillis = 1000;
    public WebViewCallback eventListener;
    public WebViewDialog displayTask;
    /**
     * Name of the stored engagement file inside filesDir. The constructor appends the API key, so
     * each key keeps its own file.
     */
    public String historyFileName = File.pathSeparator + "engagementList_";
    /**
     * View history, sorted newest first and trimmed to throttlingSize entries. onPayload reads it
     * to decide whether another engagement may be shown yet.
     */
    public ArrayList<HistoryEntry> historyEntries = new ArrayList<>();
    /**
     * Number of views allowed within throttlingTimeMillis.
     */
    public int throttlingSize = 1;
    /**
     * Default window of two days: 2 * 24 * 60 * 60 * 1000 = 172800000 ms.
     */
    public long throttlingTimeMillis = 2 * 24 * 60 * 60 * 1000L;
    /**
     * Persisted form of the history, mapping engagementId to sessionId to an array of view
     * timestamps. It stays null until the first enabled config update builds it.
     */
    public JSONObject historyJson = null;

    /**
     * Stores the collaborators, prepares the sync runnable and the file name, then applies the
     * initial config. storedData has to exist before onConfigUpdate runs, because that call may
     * fill it from disk and start the server calls.
     */
    public EngagementController(Logger logger, PrefFlag enabledFlag, ProjectSettings config, final Context context, SharedPreferences preferences, ExecutorService executor, Handler handler, EngagementApi fetcher, final DisplayLog displayState, RuleEvaluator selector, SessionManager sessionInfo, WebViewCallback eventListener, String apiKey) {
        super(logger.subLog("engagement"), enabledFlag);
        this.handler = handler;
        this.fetcher = fetcher;
        this.context = context;
        this.executor = executor;
        this.preferences = preferences;
        this.sessionInfo = sessionInfo;
        this.eventListener = eventListener;
        this.apiKey = apiKey;
        this.renderState = displayState;
        this.selector = selector;

        // A single reusable runnable, so that syncEngagements can remove the pending post before
        // scheduling a new one.
        this.syncRunnable = new Runnable() {
            @Override
            public void run() {
                syncEngagements();
            }
        };
        this.historyFileName += apiKey;
        this.storedData = new JSONObject();

        onConfigUpdate(config, null);
    }

    /**
     * Recomputes enabled from the nested engagement section. While enabled, it creates the storage
     * directories, reads the tunables and starts a render download when the version differs.
     * Loading the stored data and starting the server calls happen only on a switch from disabled
     * to enabled. The history rebuild runs only while historyJson is still null.
     */
    @Override
    public void onConfigUpdate(ProjectSettings config, GainsightPX gainsightPX) {

        boolean wasEnabled = enabled; //remember previous state
        ValueMap engagementNestedPrefJsonMap = config != null ? ValueMap.getNestedMap(config, "engagement", true) : null;

        // Without an engagement section the previous enabled value is kept, so a null config
        // leaves the state unchanged.
        if (engagementNestedPrefJsonMap != null) {
            enabled = config.isEnabled() && engagementNestedPrefJsonMap.getBoolean("enabled", false);
        }

        if (isEnabled()) {
            // UPDATE PROPERTIES
            if (filesDir == null) {
                // Persistent directory that holds the stored engagement file and the downloaded
                // render zip.
                filesDir = new File(context.getFilesDir(), "gpx_eng");
                if (!filesDir.exists()) {
                    filesDir.mkdir();
                }
            }
            if (cacheDir == null) {
                // Cache directory that receives the unzipped render files; it later becomes
                // renderState.primaryFile, which is where showEngagement looks for index.html.
                cacheDir = new File(context.getCacheDir(), "gpx_eng");
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
            }
            if (engagementNestedPrefJsonMap != null) {
                syncIntervalSec = engagementNestedPrefJsonMap.getLong("syncIntervalInSec", syncIntervalSec);
                flushDelayMillis = engagementNestedPrefJsonMap.getLong("delayAfterFlushInMillis", flushDelayMillis);
                throttlingTimeMillis = engagementNestedPrefJsonMap.getLong("throttlingTime", throttlingTimeMillis);
                throttlingSize = engagementNestedPrefJsonMap.getInt("throttlingSize", throttlingSize);
                // onPayload reads the entry at index throttlingSize - 1, so values of zero or
                // below are raised to 1.
                if (throttlingSize <= 0) {
                    throttlingSize = 1;
                }
                //check for render.
                renderVersion = preferences.getString("gainsight_render_version", null);
                ValueMap renderData = engagementNestedPrefJsonMap.getValueMap("render");
                if (!SdkUtils.isEmptyMap(renderData)) {
                    final String versionNew = renderData.getString("version");
                    // A download starts whenever the configured version differs from the stored
                    // one, including when nothing is stored yet (renderVersion is null).
                    if (!versionNew.equals(renderVersion)) {
                        final String fileLocation = renderData.getString("fileLocation");
                        // The download and unzip run on the executor, so the caller does not block
                        // on network or disk.
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                EngagementApi.ApiResponse response = null;
                                try {
                                    response = fetcher.fetchRenderJs(fileLocation);
                                    if (response.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        File zipRenderFile = new File(filesDir, "zipRender");
                                        // The version is kept only once its files are in place, so a failed download is fetched again.
                                        if (SdkUtils.copyToFile(response.inputStream, zipRenderFile)
                                                && SdkUtils.unzip(filesDir + File.separator + "zipRender", cacheDir + File.separator + "render")) {
                                            preferences.edit().putString("gainsight_render_version", versionNew).apply();
                                        }
                                    } else {
                                        logger.debug("Unable to fetch render files.");
                                    }
                                } catch (IOException e) {
                                    logger.error(e, "Unable to fetch render files.");
                                } finally {
                                    // Closes the response whether the request succeeded, returned
                                    // another status or threw.
                                    SdkUtils.closeQuietly(response);
                                }
                            }
                        });
                    }
                }

            }

            // Runs only on the switch from disabled to enabled. It points the renderer at the
            // cache and files render directories, loads the stored file and starts the fetch and
            // the repeating sync.
            if (!wasEnabled) {
                renderState.primaryFile = new File(cacheDir, "render");
                renderState.secondaryFile = new File(filesDir, "render");

                // LOAD ENGAGEMENT DATA FROM LOCAL STORAGE
                File engagementFile = new File(filesDir, historyFileName);
                try {
                    String storedDataString = SdkUtils.readFile(engagementFile);
                    // A null or empty read gives empty metaData and triggers sections, so later
                    // lookups such as the one in syncEngagements find a metaData object.
                    if (storedDataString != null && storedDataString.length() > 0) {
                        JSONObject storedDataJson = new JSONObject(storedDataString);
                        // The keys are copied into the existing storedData instead of replacing
                        // the object, so every thread keeps locking on the same instance.
                        for (Iterator<String> it = storedDataJson.keys(); it.hasNext(); ) {
                            String key = it.next();
                            storedData.put(key, storedDataJson.opt(key));
                        }
                    } else {
                        storedData.put("metaData", new JSONObject());
                        storedData.put("triggers", new JSONObject());
                    }
                } catch (JSONException ignore) {
                }
                // SYNC DATA WITH SERVER, also when the stored data could not be read
                fetchEngagements();

                // Besides sending the first sync, this schedules the next one through the handler,
                // and each run reschedules itself.
                syncEngagements();
            }

            if (historyJson == null) {
                historyJson = storedData.optJSONObject("history");
                if (historyJson == null) {
                    historyJson = new JSONObject();
                    try {
                        storedData.put("history", historyJson);
                    } catch (JSONException ignore) {
                    }
                }
                // Flattens engagementId, then sessionId, then timestamps into one HistoryEntry per
                // recorded view.
                for (Iterator<String> it = historyJson.keys(); it.hasNext(); ) {
                    String engagementId = it.next();
                    JSONObject idHistory = historyJson.optJSONObject(engagementId);
                    for (Iterator<String> ids = idHistory.keys(); ids.hasNext(); ) {
                        String sessionId = ids.next();
                        JSONArray timestamps = idHistory.optJSONArray(sessionId);
                        for (int i = 0; i < timestamps.length(); i++) {
                            HistoryEntry entry = new HistoryEntry(engagementId, sessionId, timestamps.optLong(i));
                            historyEntries.add(entry);
                        }
                    }
                }
                // Sorted newest first, as defined by HistoryEntry.compareTo.
                Collections.sort(historyEntries);

                // Keeps only the 100 newest views. For example, 130 entries lose the 30 oldest,
                // and historyJson is rebuilt from the remaining 100 so that storedData's history
                // matches the list.
                if (historyEntries.size() > 100) {
                    historyEntries.subList(100, historyEntries.size()).clear();
                    //NOTE: don't forget to update historyJson
                    try {
                        historyJson = new JSONObject();
                        for (HistoryEntry entry : historyEntries) {
                            JSONObject idHistory = historyJson.optJSONObject(entry.engagementId);
                            if (idHistory == null)
                                idHistory = new JSONObject();
                            JSONArray timestamps = idHistory.optJSONArray(entry.sessionId);
                            if (timestamps == null)
                                timestamps = new JSONArray();
                            timestamps.put(entry.timestamp);
                            idHistory.put(entry.sessionId, timestamps);
                            historyJson.put(entry.engagementId, idHistory);
                        }
                        storedData.put("history", historyJson);
                    } catch (JSONException ignore) {
                    }
                }
                // The in-memory list is then cut to throttlingSize, while historyJson keeps up to
                // 100 views. With throttlingSize 1, only the newest view stays in the list.
                if (historyEntries.size() > throttlingSize)
                    historyEntries.subList(throttlingSize, historyEntries.size()).clear();
            }
        }
    }

    /**
     * True only when both the SDK-wide flag and this controller's config-driven flag are on.
     */
    public boolean isEnabled() {
        return enabledFlag.isEnabled() && enabled;
    }

    /**
     * Downloads the engagement list for the current user and session on the executor, merges it
     * into storedData through the rule evaluator, and writes storedData, including history, to the
     * per-key file. Nothing is sent while there is no server id.
     */
    public final void fetchEngagements() {
        if (!isEnabled())
            return;

        if (sessionInfo != null && sessionInfo.serverId != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The id is captured so that the merge can be skipped if the user changed
                    // while the request was in flight.
                    final String gainsightId = sessionInfo.serverId;
                    // The query is built by concatenation: key k, id u and session s give
                    // ?p=k&ai=u&s=s.
                    final String queryParams =
                            "?p=" + apiKey
                                    + "&ai=" + gainsightId
                                    + "&s=" + sessionInfo.getSessionId();

                    EngagementApi.ApiResponse response = null;
                    try {
                        response = fetcher.fetchEngagements(queryParams);
                        if (response.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                            String responseBody = SdkUtils.readAll(response.inputStream);
                            JSONObject responseJson = new JSONObject(responseBody);
                            JSONArray objectsArray = responseJson.optJSONArray("engagements");

                            // An empty list leaves both storedData and the file untouched.
                            if (objectsArray.length() > 0) {
                                synchronized (storedData) {
                                    if (gainsightId.equals(sessionInfo.serverId)) { //check for same user
                                        selector.syncRules(logger, objectsArray, storedData, null);
                                    }
                                }
                                // NOTE: file operations should be performed without holding lock
                                File engagementFile = new File(filesDir, historyFileName);
                                InputStream inputStream;
                                // The snapshot is serialized under the lock, so the bytes form a
                                // consistent copy even if another thread merges afterwards.
                                synchronized (storedData) {
                                    // putOpt skips a null historyJson, which leaves any history
                                    // already held in storedData.
                                    storedData.putOpt("history", historyJson);
                                    inputStream = new ByteArrayInputStream(storedData.toString().getBytes());
                                }
                                SdkUtils.copyToFile(inputStream, engagementFile);
                            }
                        }
                    } catch (IOException e) {
                        logger.error(e, "error while fetching engagements");
                    } catch (JSONException ignore) {
                    } finally {
                        SdkUtils.closeQuietly(response);
                    }
                }
            });
        }
    }

    /**
     * Reports the id and engagementVersion of each locally known engagement, so the server can
     * answer with the updated and removed ones. Whenever the controller is enabled, the method
     * reschedules itself after syncIntervalSec, even when there is no server id or nothing to
     * report.
     */
    public final void syncEngagements() {
        if (!isEnabled())
            return;

        if (sessionInfo != null && sessionInfo.serverId != null) {
            try {
                JSONObject triggerMap = storedData.optJSONObject("metaData");
                // names() returns null for an empty JSONObject, so together these checks skip the
                // request when metaData is missing or empty.
                if (triggerMap != null && triggerMap.names() != null && triggerMap.names().length() > 0) {
                    // Body shape: apiKey, aptrinsicId, sessionId and an engagements array of {id,
                    // version} objects. The array is attached before it is filled, and the same
                    // array object is filled below.
                    final JSONObject body = new JSONObject();
                    JSONArray engagements = new JSONArray();
                    body.put("apiKey", apiKey);
                    body.put("aptrinsicId", sessionInfo.serverId);
                    body.put("sessionId", sessionInfo.getSessionId());
                    body.put("engagements", engagements);

                    // metaData is read under the lock because the executor may be merging into it
                    // at the same time.
                    synchronized (storedData) {
                        for (Iterator<String> it = triggerMap.keys(); it.hasNext(); ) {
                            String nameKey = it.next();
                            JSONObject triggerData = triggerMap.optJSONObject(nameKey);
                            JSONObject engagementData = triggerData.optJSONObject("engagement");
                            JSONObject engagementPayload = engagementData.optJSONObject("engagementPayload");
                            String engagementVersion = engagementPayload.optString("engagementVersion");

                            JSONObject engagement = new JSONObject();
                            engagement.put("id", nameKey);
                            engagement.put("version", engagementVersion);
                            engagements.put(engagement);
                        }
                    }

                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            EngagementApi.ApiResponse response = null;
                            try {
                                // The request body is written and its stream closed before the
                                // response code is requested.
                                response = fetcher.syncEngagements();

                                OutputStream os = response.outputStream;
                                os.write(body.toString().getBytes("UTF-8"));
                                os.close();

                                response.close();

                                if (response.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    String responseBody = response.responseBody;
                                    JSONObject responseJson = new JSONObject(responseBody);
                                    JSONArray removedArray = responseJson.optJSONArray("removed");
                                    JSONArray updatedArray = responseJson.optJSONArray("updated");
                                    if (updatedArray.length() > 0 || removedArray.length() > 0) {
                                        synchronized (storedData) {
                                            // The merge happens only if the user who was synced is
                                            // still the current one.
                                            if (body.optString("aptrinsicId").equals(sessionInfo.serverId)) {
                                                selector.syncRules(logger, updatedArray, storedData, removedArray);
                                            }
                                        }
                                        // NOTE: file operations should be performed without holding lock
                                        File engagementFile = new File(filesDir, historyFileName);
                                        InputStream inputStream;
                                        synchronized (storedData) {
                                            inputStream = new ByteArrayInputStream(storedData.toString().getBytes());
                                        }
                                        SdkUtils.copyToFile(inputStream, engagementFile);
                                    }
                                }
                            } catch (IOException ignore) {
                            } catch (JSONException ignore) {
                            } finally {
                                SdkUtils.closeQuietly(response);
                            }
                        }
                    });
                }
            } catch (JSONException ignore) {
            }
        }

        // Removing the callback first keeps at most one pending sync, so calls from onConfigUpdate
        // and from the runnable itself do not stack up timers.
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, syncIntervalSec * 1000);
    }

    @Override
    public void clear() {
        // Once the dialog reference is dropped, a later ActivityCreated after a restart has
        // nothing to show again.
        displayTask = null;
    }

    /**
     * Evaluates each incoming event on the handler thread. It checks throttling, asks the rule
     * evaluator for a matching engagement, and shows that engagement on the current activity if
     * one is known. Events are skipped while an engagement is on screen.
     */
    @Override
    public void onPayload(final Event payload) {
        if (!isEnabled())
            return;

        if (handler != null && selector != null && storedData != null && !renderState.enabled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean canShow = true;
                    // The throttlingSize-th newest view decides. If it is older than the window,
                    // it is removed and canShow stays true; otherwise canShow is false. For
                    // example, with size 1, a two-day window and the last view one day ago,
                    // canShow is false.
                    if (historyEntries.size() >= throttlingSize) {
                        HistoryEntry entry = historyEntries.get(throttlingSize - 1);
                        if (entry.timestamp + throttlingTimeMillis < System.currentTimeMillis()) {
                            historyEntries.remove(entry);
                        } else {
                            canShow = false;
                        }
                    }

                    String engagementId;
                    synchronized (storedData) {
                        // Selection runs under the lock because the executor may be rewriting
                        // metaData and triggers.
                        engagementId = selector.selectEngagement(payload, storedData, sessionInfo.getSessionId(), canShow);
                    }
                    if (engagementId != null) {
                        pendingEngagement = storedData.optJSONObject("metaData").optJSONObject(engagementId);
                        if (pendingEngagement != null) {
                            // Without a live activity, the engagement stays in pendingEngagement
                            // and is shown by the next ActivityResumed.
                            if (null != activityRef && null != activityRef.get()) {
                                Activity activity = activityRef.get();
                                showEngagement(activity, pendingEngagement);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Tracks the foreground activity and uses an intent extra to carry an open engagement across
     * configuration changes.
     */
    @Override
    public void onActivityEvent(ActivityEvent event, final Activity activity, Bundle savedInstanceState) {
        if (event == ActivityEvent.ActivityCreated) {
            // The flag is set on every rotation; only a dialog that is still held is shown again.
            if (displayTask != null && activity.getIntent().getExtras() != null && activity.getIntent().getExtras().getBoolean("com.gainsight.px.mobile.isEngagementFromRestart")) {
                displayTask.show(activity, null);
            }
        }

        if (event == ActivityEvent.ActivityResumed) {
            // A weak reference, so this controller does not keep a destroyed activity in memory.
            activityRef = new WeakReference<>(activity);
            // Shows an engagement that was selected while no activity was available.
            if (pendingEngagement != null && activity != null) {
                showEngagement(activity, pendingEngagement);
            }
        }

        // A stop caused by a configuration change marks the intent, so the recreated activity
        // shows displayTask again in ActivityCreated. A normal stop clears that mark and the
        // full-screen extra.
        if (event == ActivityEvent.ActivityStopped) {
            if (activity.isChangingConfigurations()) {
                activity.getIntent().putExtra("com.gainsight.px.mobile.isEngagementFromRestart", true);
            } else {
                activity.getIntent().putExtra("com.gainsight.px.mobile.isEngagementFromRestart", false);
                activity.getIntent().putExtra("com.gainsight.px.mobile.isInFullScreen", false);
            }
        }
    }

    /**
     * Creates the dialog at once on the calling thread, then on the UI thread builds a WebView for
     * it and posts an EngagementLoader. renderState.enabled is set once index.html and
     * engagementPayload are present, which blocks further engagements. pendingEngagement is
     * cleared at the end whatever the outcome.
     */
    public final void showEngagement(final Activity target, final JSONObject engagementJson) {
        if (target == null || engagementJson == null) {
            return;
        }
        displayTask = new WebViewDialog(this, renderState, engagementJson.optJSONObject("engagement"));
        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject engagement = engagementJson.optJSONObject("engagement");
                WebViewDialog dialog = displayTask;
                String version = renderVersion;
                // Checked again on the UI thread, because another engagement may have been shown
                // since the caller checked.
                if (!renderState.enabled) {
                    renderState.logger.info("show called");
                    if (engagement != null && dialog != null) {
                        EngagementResources request = new EngagementResources(engagement, renderState);
                        // Display goes on only if process returns true for the two render
                        // directories.
                        if (request.process(renderState.logger, renderState.primaryFile, renderState.secondaryFile)) {
                            Logger displayLogger = renderState.logger;
                            File renderDir = renderState.primaryFile;
                            displayLogger.info("lazy loading - starts");
                            WebView webView = new WebView(target.getApplicationContext());
                            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            WebSettings settings = webView.getSettings();
                            webView.setFocusable(true);
                            webView.setBackgroundColor(Color.TRANSPARENT);
                            settings.setLoadsImagesAutomatically(true);
                            settings.setBuiltInZoomControls(false);
                            settings.setUseWideViewPort(true);
                            settings.setJavaScriptEnabled(true);
                            settings.setJavaScriptCanOpenWindowsAutomatically(true);
                            webView.setVerticalScrollBarEnabled(false);
                            webView.setHorizontalScrollBarEnabled(false);
                            // Exposes the dialog to page scripts under the name gpx, so the render
                            // JavaScript can call into it.
                            webView.addJavascriptInterface(dialog, "gpx");
                            File indexFile = new File(renderDir, "index.html");
                            boolean shown;
                            if (indexFile.exists() && request.json.optJSONObject("engagementPayload") != null) {
                                // Posting to the decor view defers loading to the UI queue. A
                                // finishing activity gets no loader, but shown is set to true in
                                // either case.
                                if (!target.isFinishing()) {
                                    target.getWindow().getDecorView().post(new EngagementLoader(request, webView, target, dialog, version, indexFile));
                                }
                                shown = true;
                            } else {
                                Toast.makeText(webView.getContext(), "No Index File", Toast.LENGTH_LONG).show();
                                shown = false;
                            }
                            if (shown) {
                                renderState.logger.info("show finished");
                                renderState.enabled = true;
                            }
                        }
                    }
                    if (!renderState.enabled) {
                        renderState.logger.info("show failed");
                    }
                } else {
                    renderState.logger.info("other engagement is currently displaying");
                }
                // Cleared whatever the outcome, so a failed engagement is not retried on the next
                // resume.
                pendingEngagement = null;
            }
        });
    }

    /**
     * When a known old version differs from the new one, reduces storedData to empty metaData and
     * triggers, empties the history and deletes the stored file. A null oldVersion changes
     * nothing.
     */
    @Override
    public void onCustomEvent(String oldVersion, String newVersion) {
        if (oldVersion != null && !oldVersion.equals(newVersion)) {
            synchronized (storedData) {
                try {
                    // The keys are copied into a list first, so storedData is not modified while
                    // its key iterator is in use.
                    ArrayList<String> keys = new ArrayList<>();
                    for (Iterator<String> it = storedData.keys(); it.hasNext(); ) {
                        keys.add(it.next());
                    }
                    for (String key : keys) {
                        storedData.remove(key);
                    }
                    storedData.put("metaData", new JSONObject());
                    storedData.put("triggers", new JSONObject());
                } catch (JSONException ignore) {
                }
            }
            // clear history
            this.historyJson = new JSONObject();
            this.historyEntries = new ArrayList<>();
            // Deleting the file keeps the wiped state from being loaded again on the next enable.
            new File(filesDir, historyFileName).delete();
        }
    }

    /**
     * Fetches the engagements again after flushDelayMillis, which is 1000 ms by default.
     */
    @Override
    public void onReset() {
        if (!isEnabled())
            return;
        // sync again
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchEngagements();
                }
            }, flushDelayMillis);
        }
    }

    @Override
    public void dispatch(JSONObject engagement, WebViewEvent event, JSONObject eventData) {
        if (eventListener != null) {
            logger.verbose("EngagementLog - %s - reportEngagementEvents: event: %s, engagement: %s, properties: %s", EngagementController.class.getSimpleName(), event, engagement, eventData);
            eventListener.dispatch(engagement, event, eventData);
        }
        if (WebViewEvent.ENGAGEMENTVIEWED == event) {
            JSONObject engagementPayload = engagement.optJSONObject("engagementPayload");
            String engagementId = engagementPayload.optString("engagementId");
            // Uses the session at the time of the report and the current wall-clock time.
            HistoryEntry entry = new HistoryEntry(engagementId, sessionInfo.getSessionId(), System.currentTimeMillis());
            try {
                JSONObject idHistory = historyJson.optJSONObject(entry.engagementId);
                if (idHistory == null)
                    idHistory = new JSONObject();
                JSONArray timestamps = idHistory.optJSONArray(entry.sessionId);
                if (timestamps == null)
                    timestamps = new JSONArray();
                timestamps.put(entry.timestamp);
                idHistory.put(entry.sessionId, timestamps);
                historyJson.put(entry.engagementId, idHistory);
            } catch (JSONException e) {
                logger.error(e, "failed to record engagement view event");
            }
            // Inserts the entry, sorts newest first again and trims to throttlingSize, matching
            // how onConfigUpdate builds the list.
            historyEntries.add(entry);
            Collections.sort(historyEntries);
            if (historyEntries.size() > throttlingSize)
                historyEntries.subList(throttlingSize, historyEntries.size()).clear();

            try {
                InputStream inputStream;
                // The history is put and serialized under the lock; the file write happens outside
                // it.
                synchronized (storedData) {
                    storedData.put("history", historyJson);
                    inputStream = new ByteArrayInputStream(storedData.toString().getBytes());
                }
                File engagementFile = new File(filesDir, historyFileName);
                SdkUtils.copyToFile(inputStream, engagementFile);
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * One recorded view of an engagement in a session; entries are ordered by timestamp only.
     */
    public static final class HistoryEntry implements Comparable<HistoryEntry> {
        public final String engagementId;
        public final String sessionId;
        public final long timestamp;

        public HistoryEntry(String engagementId, String sessionId, long timestamp) {
            this.engagementId = engagementId;
            this.sessionId = sessionId;
            this.timestamp = timestamp;
        }

        // newest first
        @Override
        public int compareTo(HistoryEntry that) {
            // The arguments are reversed, so an entry at 200 sorts before one at 100.
            return Long.compare(that.timestamp, this.timestamp);
        }
    }

}
