/*
 * The SDK's central object. Its constructor creates the preferences, the API client, the session
 * manager and cached settings, then the three handlers. Only after the handlers exist does it
 * register the activity tracker, report install or update and queue the first settings fetch.
 * Every event passes through track, which stamps it with ids, time, client info and global context
 * and then hands it to each handler. Settings fetches are posted on the shared main handler, run
 * on the executor and applied back on the main looper. Shutdown stops further fetches.
 */
package com.gainsight.px.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.analytics.ClientInfo;
import app.analytics.ConfigDelegate;
import app.analytics.ConnectionFactory;
import app.analytics.EditorFactory;
import app.analytics.EngagementApi;
import app.analytics.EngagementControllerFactory;
import app.analytics.EngagementPayload;
import app.analytics.Event;
import app.analytics.EventContextMap;
import app.analytics.EventHandler;
import app.analytics.EventQueue;
import app.analytics.GestureEventTask;
import app.analytics.InnerPayload;
import app.analytics.Marker;
import app.analytics.PayloadRouter;
import app.analytics.PrefFlag;
import app.analytics.ProjectSettings;
import app.analytics.ScreenPayload;
import app.analytics.SdkUtils;
import app.analytics.SessionManager;
import app.analytics.SettingsUpdater;
import app.analytics.StatsCollector;
import app.analytics.WebViewCallback;
import app.gesture.thread.TaskExecutor;
import app.gesture.window.TouchListener;
import app.gesture.window.WindowCallbackWrapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The SDK object that a host app creates once, with its context, its API key and the server's
 * address. It starts the SDK's parts, completes and hands on every event, fetches the settings,
 * wraps each activity's window for the screen trackers and reports the app's lifecycle.
 */
public class GainsightPX {
    /**
     * The main handler is static and so shared by every SDK instance; it carries settings fetches
     * and the posting of settings updates.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * How long fetched settings stay fresh when they name no "ttl" (seconds).
     */
    public static final long DEFAULT_SETTINGS_TTL = TimeUnit.HOURS.toSeconds(1);

    public final Context context;
    public final String apiKey;
    public final String storageName;
    public final Logger logger = new Logger("GainsightPX");
    public final PrefFlag enabledFlag;
    public final ExecutorService executor = new TaskExecutor();
    public final EngagementApi api;
    public final SessionManager sessionManager;
    public final StatsCollector stats = new StatsCollector();
    public final ProjectSettings.ProjectSettingsFactory settingsCache;
    public volatile ProjectSettings settings;
    public List<EventHandler> handlers;
    public final WebViewCallback engagementCallback;
    /**
     * This flag is set only through setSettingsApplied.
     */
    public boolean settingsApplied = false;
    public Class<?> recyclerViewClass;
    public Method getChildAdapterPosition;

    public final ConfigDelegate configDelegate = new ConfigDelegate();
    public final SharedPreferences prefs;
    public final GestureContext sdkContext = new GestureContext(this);
    public volatile GlobalContextData globalContextData;
    public int startedActivities = 0;
    /**
     * False until the first APP_OPENED, so that event reports fromBackground false and every later
     * one reports true.
     */
    public boolean opened = false;
    public volatile boolean shutDown = false;
    /**
     * The runnable itself runs on the main looper, so it only submits the fetch to the executor,
     * which keeps the network call off the main thread.
     */
    public final Runnable settingsFetch = new Runnable() {
        @Override
        public void run() {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    fetchSettings();
                }
            });
        }
    };

    public GainsightPX(Context context, String apiKey, String serverUrl) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        // The storage name equals the API key, so preferences and the event file are kept apart
        // for each key.
        this.storageName = apiKey;
        this.prefs = SdkUtils.getPrefs(this.context, storageName);
        this.enabledFlag = new PrefFlag(prefs, "px-enabled", true);
        this.api = new EngagementApi(apiKey, new ConnectionFactory(serverUrl));
        api.setListener(new ApiListener(this, configDelegate));
        this.sessionManager = new SessionManager(prefs, new Marker()).setListener(new SdkSessionListener(this));
        this.settingsCache = new ProjectSettings.ProjectSettingsFactory(this.context, configDelegate, apiKey);
        ValueMap cached = settingsCache.get();
        // Until a fetch succeeds, handlers are built from the cached settings, or from an empty
        // map when nothing is cached.
        this.settings = cached != null ? (ProjectSettings) cached : new ProjectSettings(new LinkedHashMap<String, Object>());
        // Engagement pages report through this callback, which converts the payload JSON to a map
        // and tracks it as an engagement event; clear does nothing.
        this.engagementCallback = new WebViewCallback() {
            @Override
            public void dispatch(JSONObject data, WebViewEvent event, JSONObject payload) {
                track(new EngagementPayload.EngagementPayloadBuilder(data, ConfigDelegate.toMap(payload)));
            }

            @Override
            public void clear() {
            }
        };
        // RecyclerView is looked up by reflection, so the SDK runs without androidx; when it is
        // missing, both fields stay null.
        try {
            recyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
            getChildAdapterPosition = recyclerViewClass.getMethod("getChildAdapterPosition", View.class);
        } catch (Exception e) {
            recyclerViewClass = null;
            getChildAdapterPosition = null;
        }
        // The handlers keep this order: payload router first, engagement controller second, editor
        // third; code that reads handlers.get(1) as the engagement controller depends on it.
        List<EventHandler> handlers = new ArrayList<>();
        handlers.add(PayloadRouter.factory(Collections.singletonList(EventQueue.FACTORY)).create(settings, this));
        handlers.add(new EngagementControllerFactory().create(settings, this));
        handlers.add(new EditorFactory().create(settings, this));
        // The list is published only when it is complete, and trackInstallOrUpdate runs after
        // this, so the install or update event reaches all three handlers.
        this.handlers = handlers;
        ((Application) this.context).registerActivityLifecycleCallbacks(new ActivityTracker());
        // The context is cast to Application, which getApplicationContext returns in an app
        // process.
        trackInstallOrUpdate();
        // A zero delay still posts through the main looper, so the first fetch starts only after
        // the constructor has returned and the looper runs.
        scheduleSettingsFetch(this, 0);
    }

    /**
     * Completes the event with its ids, time and client context, and hands it to every handler.
     */
    public void track(Event.EventBuilder builder) {
        String visitorId = sessionManager.getVisitorId();
        String sessionId = sessionManager.getSessionId();
        // Each event gets a random UUID and the current time; its server id is null until an
        // upload's answer has supplied one.
        Event event = builder.create(UUID.randomUUID().toString(), new Date(), ClientInfo.create(context, visitorId),
                sessionManager.serverId, visitorId, sessionId, builder.autoTracked);
        // The volatile field is copied once, so the null check and the use see the same object
        // even if another thread sets a new one in between.
        GlobalContextData global = globalContextData;
        if (global != null) {
            EventContextMap payload = event.getPayload();
            // An event without a payload gets a new context map, so the global context is always
            // attached.
            event.setPayload((payload != null ? payload : new EventContextMap()).setGlobalContextData(global));
        }
        List<EventHandler> handlers = this.handlers;
        // Nothing is delivered while handlers is null, which is the case during construction
        // before the list is set.
        if (handlers == null) {
            return;
        }
        for (EventHandler handler : handlers) {
            // Each handler is called inside its own try, so one handler's failure is logged and
            // the rest still receive the event.
            try {
                handler.onPayload(event);
                if (builder instanceof ScreenPayload.ScreenPayloadBuilder) {
                    handler.onScreenEvent(((ScreenPayload.ScreenPayloadBuilder) builder).screenEvent);
                }
                if (event.getType() == Event.EventType.IDENTIFY) {
                    // the identify's own flush brings the server id; handlers then fetch for it
                    handler.onReset();
                }
            } catch (Throwable e) {
                logger.error(e, "Handler failed on %s", event);
            }
        }
    }

    /**
     * When the settings expire: the time they were fetched plus their "ttl" in seconds.
     */
    public long settingsExpiry(ProjectSettings settings) {
        // For example, a timestamp of 1,000,000 ms with a ttl of 60 expires at 1,000,000 + 60,000
        // = 1,060,000 ms; without a ttl, 3,600 seconds are added, which gives 4,600,000 ms.
        return settings.getLong("timestamp", 0L) + TimeUnit.SECONDS.toMillis(settings.getLong("ttl", DEFAULT_SETTINGS_TTL));
    }

    /**
     * The delay before the next fetch once the settings have expired.
     */
    public long settingsRetryDelay(ProjectSettings settings) {
        // This is always one minute (60,000 ms), whatever the settings hold.
        return TimeUnit.MINUTES.toMillis(1);
    }

    /**
     * Removing the pending runnable first means at most one fetch is ever waiting on the main
     * handler, and none is posted after shutdown.
     */
    public static void scheduleSettingsFetch(GainsightPX sdk, long delayMillis) {
        mainHandler.removeCallbacks(sdk.settingsFetch);
        if (!sdk.shutDown) {
            mainHandler.postDelayed(sdk.settingsFetch, delayMillis);
        }
    }

    public static void setSettingsApplied(GainsightPX sdk, boolean applied) {
        sdk.settingsApplied = applied;
    }

    /**
     * Fetches and keeps the settings, then applies them on the main looper, where the handlers
     * dispatch; without an answer the settings at hand are applied. Nothing is fetched once shut down.
     */
    public void fetchSettings() {
        if (shutDown) {
            return;
        }
        EngagementApi.ApiResponse response = null;
        try {
            response = api.fetchSettings();
            Map<String, Object> map = configDelegate.parse(SdkUtils.readAll(response.inputStream));
            // The fetch time is stored with the settings, so settingsExpiry can count the ttl from
            // it after the settings are reloaded from the cache.
            map.put("timestamp", System.currentTimeMillis());
            settings = new ProjectSettings(map);
            settingsCache.set(settings);
        } catch (IOException e) {
            logger.error(e, "Could not fetch settings");
        } finally {
            SdkUtils.closeQuietly(response);
        }
        // The update is posted even when the fetch failed, so the handlers are always given the
        // settings at hand.
        mainHandler.post(new SettingsUpdater(this));
    }

    public void setGlobalContext(GlobalContextData globalContextData) {
        this.globalContextData = globalContextData;
    }

    /**
     * Hands a control command to every handler; Reset also resets each of them, Shutdown stops the
     * settings fetches.
     */
    public void control(EventHandler.ControlCommand command) {
        if (command == EventHandler.ControlCommand.Shutdown) {
            // The flag is set before the pending runnable is removed, so a later
            // scheduleSettingsFetch can no longer post a new one.
            shutDown = true;
            mainHandler.removeCallbacks(settingsFetch);
        }
        for (EventHandler handler : handlers) {
            try {
                handler.onControl(command);
                if (command == EventHandler.ControlCommand.Reset) {
                    handler.onReset();
                }
            } catch (Throwable e) {
                logger.error(e, "Handler failed on %s", command);
            }
        }
    }

    public void trackAppEvent(Event.EventType type, EventContextMap properties) {
        InnerPayload.Builder builder = new InnerPayload.Builder();
        builder.type = type;
        track(builder.setProperties(properties));
    }

    public PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package always exists, so a failed lookup is raised as an
            // AssertionError and not as a checked exception.
            throw new AssertionError("Package not found: " + context.getPackageName(), e);
        }
    }

    /**
     * APP_INSTALLED on the first start, APP_UPDATED when the version or build differs from the
     * last start.
     */
    public void trackInstallOrUpdate() {
        PackageInfo info = packageInfo();
        String previousVersion = prefs.getString("px-app-version", null);
        int previousBuild = prefs.getInt("px-app-build", -1);
        EventContextMap properties = new EventContextMap().putValue("version", info.versionName).putValue("build", info.versionCode);
        // The first start is recognised by the missing build key. For example, a stored build of 3
        // and version "1.0" against a current build of 4 gives APP_UPDATED with previousVersion
        // "1.0" and previousBuild 3. String.valueOf makes a null version name compare as "null".
        if (!prefs.contains("px-app-build")) {
            trackAppEvent(Event.EventType.APP_INSTALLED, properties);
        } else if (previousBuild != info.versionCode || !String.valueOf(info.versionName).equals(String.valueOf(previousVersion))) {
            trackAppEvent(Event.EventType.APP_UPDATED, properties.setPreviousVersion(previousVersion).setPreviousBuild(previousBuild));
        }
        // The current version and build are saved at every start, after the event is tracked, so
        // the next start compares against this one.
        prefs.edit().putString("px-app-version", info.versionName).putInt("px-app-build", info.versionCode).apply();
    }

    /**
     * The SDK's session listener; SessionManager reaches the SDK through it.
     */
    public static class SdkSessionListener implements SessionManager.SessionListener {
        public final GainsightPX sdk;

        public SdkSessionListener(GainsightPX sdk) {
            this.sdk = sdk;
        }
    }

    /**
     * Receives the server's answers for the SDK: EngagementApi.dispatchResponse parses them with
     * configDelegate and hands the server id to the SDK's SessionManager.
     */
    public static class ApiListener implements EngagementApi.ResponseListener {
        public final GainsightPX sdk;
        public final ConfigDelegate configDelegate;

        public ApiListener(GainsightPX sdk, ConfigDelegate configDelegate) {
            this.sdk = sdk;
            this.configDelegate = configDelegate;
        }
    }

    /**
     * What the SDK hands to the screen trackers: a gesture on a view becomes an event, collected on
     * the SDK's executor.
     */
    public static class GestureContext implements EventHandler.SdkContext {
        public final GainsightPX sdk;

        public GestureContext(GainsightPX sdk) {
            this.sdk = sdk;
        }

        /**
         * Gesture events are built on the SDK's executor from a parameter map that holds the view,
         * so the UI thread only submits the task.
         */
        public void onGesture(Event.EventType type, View view, int pointers) {
            Map<String, Object> params = new HashMap<>();
            params.put("view", view);
            sdk.executor.submit(new GestureEventTask(sdk, params, pointers, type));
        }
    }

    /**
     * Wraps each new activity's window callback for the handlers' screen trackers, passes every
     * lifecycle step to the handlers and reports the app opened and backgrounded.
     */
    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Each handler is called inside its own try, so one failing handler doesn't stop the
         * lifecycle step from reaching the rest.
         */
        public void dispatch(EventHandler.ActivityEvent event, Activity activity, Bundle bundle) {
            for (EventHandler handler : handlers) {
                try {
                    handler.onActivityEvent(event, activity, bundle);
                } catch (Throwable e) {
                    logger.error(e, "Handler failed on %s", event);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Every non-null tracker is added to the wrapper, which then replaces the window's
            // callback; activities created before the SDK keep their original callback.
            WindowCallbackWrapper wrapper = new WindowCallbackWrapper(activity, enabledFlag);
            for (EventHandler handler : handlers) {
                TouchListener tracker = handler.createScreenTracker(activity, sdkContext);
                if (tracker != null) {
                    wrapper.listeners.add(tracker);
                }
            }
            activity.getWindow().setCallback(wrapper);
            dispatch(EventHandler.ActivityEvent.ActivityCreated, activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the step from zero to one started activity reports APP_OPENED. When activity A
            // starts B, B starts before A stops, so the count goes 1 to 2 to 1 and nothing is
            // reported.
            if (startedActivities++ == 0) {
                PackageInfo info = packageInfo();
                trackAppEvent(Event.EventType.APP_OPENED, new EventContextMap().putValue("version", info.versionName)
                        .putValue("build", info.versionCode).putValue("fromBackground", opened));
                opened = true;
            }
            dispatch(EventHandler.ActivityEvent.ActivityStarted, activity, null);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            dispatch(EventHandler.ActivityEvent.ActivityResumed, activity, null);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            dispatch(EventHandler.ActivityEvent.ActivityPaused, activity, null);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            dispatch(EventHandler.ActivityEvent.ActivityStopped, activity, null);
            // The count is decremented after the handlers have seen the stop; reaching zero means
            // no activity is visible, and APP_BACKGROUNDED is reported.
            if (--startedActivities == 0) {
                trackAppEvent(Event.EventType.APP_BACKGROUNDED, new EventContextMap());
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            dispatch(EventHandler.ActivityEvent.ActivitySaveInstanceState, activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            dispatch(EventHandler.ActivityEvent.ActivityDestroyed, activity, null);
        }
    }
}
