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
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * How long fetched settings stay fresh when they name no "ttl" (seconds).
     */
    public static final long DEFAULT_SETTINGS_TTL = TimeUnit.HOURS.toSeconds(1);

    public final Context l;
    public final String i;
    public final String d;
    public final Logger m = new Logger("GainsightPX");
    public final PrefFlag q_2;
    public final ExecutorService a_3 = new TaskExecutor();
    public final EngagementApi e_2;
    public final SessionManager x;
    public final StatsCollector b_2 = new StatsCollector();
    public final ProjectSettings.ProjectSettingsFactory n;
    public volatile ProjectSettings v;
    public List<EventHandler> z;
    public final WebViewCallback H;
    public boolean C = false;
    public Class<?> D;
    public Method E;

    public final ConfigDelegate configDelegate = new ConfigDelegate();
    public final SharedPreferences prefs;
    public final GainsightPX$e$a sdkContext = new GainsightPX$e$a(this);
    public volatile GlobalContextData globalContextData;
    public int startedActivities = 0;
    public boolean opened = false;
    public volatile boolean shutDown = false;
    public final Runnable settingsFetch = new Runnable() {
        @Override
        public void run() {
            a_3.submit(new Runnable() {
                @Override
                public void run() {
                    fetchSettings();
                }
            });
        }
    };

    public GainsightPX(Context context, String apiKey, String serverUrl) {
        this.l = context.getApplicationContext();
        this.i = apiKey;
        this.d = apiKey;
        this.prefs = SdkUtils.getPrefs(l, d);
        this.q_2 = new PrefFlag(prefs, "px-enabled", true);
        this.e_2 = new EngagementApi(apiKey, new ConnectionFactory(serverUrl));
        e_2.setListener(new GainsightPX$c(this, configDelegate));
        this.x = new SessionManager(prefs, new Marker()).setListener(new k(this));
        this.n = new ProjectSettings.ProjectSettingsFactory(l, configDelegate, apiKey);
        ValueMap cached = n.a();
        this.v = cached != null ? (ProjectSettings) cached : new ProjectSettings(new LinkedHashMap<String, Object>());
        this.H = new WebViewCallback() {
            @Override
            public void dispatch(JSONObject data, WebViewEvent event, JSONObject payload) {
                a(new EngagementPayload.EngagementPayloadBuilder(data, ConfigDelegate.toMap(payload)));
            }

            @Override
            public void clear() {
            }
        };
        try {
            D = Class.forName("androidx.recyclerview.widget.RecyclerView");
            E = D.getMethod("getChildAdapterPosition", View.class);
        } catch (Exception e) {
            D = null;
            E = null;
        }
        List<EventHandler> handlers = new ArrayList<>();
        handlers.add(PayloadRouter.factory(Collections.singletonList(EventQueue.FACTORY)).create(v, this));
        handlers.add(new EngagementControllerFactory().create(v, this));
        handlers.add(new EditorFactory().create(v, this));
        this.z = handlers;
        ((Application) l).registerActivityLifecycleCallbacks(new ActivityTracker());
        trackInstallOrUpdate();
        a(this, 0);
    }

    /**
     * Completes the event with its ids, time and client context, and hands it to every handler.
     */
    public void a(Event.EventBuilder builder) {
        String visitorId = x.getVisitorId();
        String sessionId = x.getSessionId();
        Event event = builder.create(UUID.randomUUID().toString(), new Date(), ClientInfo.create(l, visitorId),
                x.serverId, visitorId, sessionId, builder.autoTracked);
        GlobalContextData global = globalContextData;
        if (global != null) {
            EventContextMap payload = event.getPayload();
            event.setPayload((payload != null ? payload : new EventContextMap()).setGlobalContextData(global));
        }
        List<EventHandler> handlers = z;
        if (handlers == null) {
            return;
        }
        for (EventHandler handler : handlers) {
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
                m.error(e, "Handler failed on %s", event);
            }
        }
    }

    /**
     * When the settings expire: the time they were fetched plus their "ttl" in seconds.
     */
    public long a(ProjectSettings settings) {
        return settings.getLong("timestamp", 0L) + TimeUnit.SECONDS.toMillis(settings.getLong("ttl", DEFAULT_SETTINGS_TTL));
    }

    /**
     * The delay before the next fetch once the settings have expired.
     */
    public long b(ProjectSettings settings) {
        return TimeUnit.MINUTES.toMillis(1);
    }

    public static void a(GainsightPX sdk, long delayMillis) {
        mainHandler.removeCallbacks(sdk.settingsFetch);
        if (!sdk.shutDown) {
            mainHandler.postDelayed(sdk.settingsFetch, delayMillis);
        }
    }

    public static void a(GainsightPX sdk, boolean applied) {
        sdk.C = applied;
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
            response = e_2.fetchSettings();
            Map<String, Object> map = configDelegate.a(SdkUtils.readAll(response.inputStream));
            map.put("timestamp", System.currentTimeMillis());
            v = new ProjectSettings(map);
            n.set(v);
        } catch (IOException e) {
            m.error(e, "Could not fetch settings");
        } finally {
            SdkUtils.closeQuietly(response);
        }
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
            shutDown = true;
            mainHandler.removeCallbacks(settingsFetch);
        }
        for (EventHandler handler : z) {
            try {
                handler.onControl(command);
                if (command == EventHandler.ControlCommand.Reset) {
                    handler.onReset();
                }
            } catch (Throwable e) {
                m.error(e, "Handler failed on %s", command);
            }
        }
    }

    public void trackAppEvent(Event.EventType type, EventContextMap properties) {
        InnerPayload.Builder builder = new InnerPayload.Builder();
        builder.type = type;
        a(builder.setProperties(properties));
    }

    public PackageInfo packageInfo() {
        try {
            return l.getPackageManager().getPackageInfo(l.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + l.getPackageName(), e);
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
        if (!prefs.contains("px-app-build")) {
            trackAppEvent(Event.EventType.APP_INSTALLED, properties);
        } else if (previousBuild != info.versionCode || !String.valueOf(info.versionName).equals(String.valueOf(previousVersion))) {
            trackAppEvent(Event.EventType.APP_UPDATED, properties.setPreviousVersion(previousVersion).setPreviousBuild(previousBuild));
        }
        prefs.edit().putString("px-app-version", info.versionName).putInt("px-app-build", info.versionCode).apply();
    }

    /**
     * The SDK's session listener; SessionManager reaches the SDK through this$0.
     */
    public static class k implements SessionManager.SessionListener {
        public final GainsightPX this$0;

        public k(GainsightPX sdk) {
            this.this$0 = sdk;
        }
    }

    /**
     * Wraps each new activity's window callback for the handlers' screen trackers, passes every
     * lifecycle step to the handlers and reports the app opened and backgrounded.
     */
    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        public void dispatch(EventHandler.ActivityEvent event, Activity activity, Bundle bundle) {
            for (EventHandler handler : z) {
                try {
                    handler.onActivityEvent(event, activity, bundle);
                } catch (Throwable e) {
                    m.error(e, "Handler failed on %s", event);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            WindowCallbackWrapper wrapper = new WindowCallbackWrapper(activity, q_2);
            for (EventHandler handler : z) {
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
