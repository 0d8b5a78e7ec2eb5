package app.analytics;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

import java.util.List;

/** Applies the current remote settings and schedules the next settings refresh. */
public class SettingsUpdater implements Runnable {

    public final GainsightPX sdk;

    public SettingsUpdater(GainsightPX sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        sdk.m.info("Updating settings");

        // first setup connection host
        final ProjectSettings config = sdk.v;
        // A non-blank "proxyOverride" under "connection" replaces the host before the settings are
        // applied. A missing or blank value keeps the current host.
        String host = ValueMap.a(config, "connection", true).getString("proxyOverride");
        if (!SdkUtils.isBlank(host))
            sdk.e_2.connector.setBaseUrl(host);

        sdk.x.applySessionSettings(sdk.v);
        if (sdk.v.isEnabled()) {
            List<EventHandler> list = sdk.z;
            if (list != null) {
                for (EventHandler handler : list) {
                    // Each handler runs in its own try, so a throwing handler does not keep the
                    // rest from getting the update.
                    try {
                        handler.onConfigUpdate(sdk.v, sdk);
                        if (!sdk.C)
                            handler.onCustomEvent(sdk.x.serverId, null);
                        GainsightPX.a(sdk, true);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        long interval = sdk.a(sdk.v) - System.currentTimeMillis();
        // A negative delay means the settings already expired, so the delay from b(...) is
        // scheduled instead of a past time.
        if (interval < 0) {
            sdk.m.debug("settings already expired");
            interval = sdk.b(sdk.v);
        }
        sdk.m.debug("schedule in milli: " + interval);
        GainsightPX.a(sdk, interval);
    }
}
