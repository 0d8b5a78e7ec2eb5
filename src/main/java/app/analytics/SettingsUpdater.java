/*
 * Applies the sdk's current settings and then schedules the next settings fetch. It sets a proxy
 * host when one is given, passes session options to the session manager and, when the settings are
 * enabled, hands them to each event handler before scheduling.
 */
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
        sdk.logger.info("Updating settings");

        // first setup connection host
        final ProjectSettings config = sdk.settings;
        String host = ValueMap.getNestedMap(config, "connection", true).getString("proxyOverride");
        if (!SdkUtils.isBlank(host))
            sdk.api.connector.setBaseUrl(host);

        sdk.sessionManager.applySessionSettings(sdk.settings);
        if (sdk.settings.isEnabled()) {
            List<EventHandler> list = sdk.handlers;
            if (list != null) {
                for (EventHandler handler : list) {
                    try {
                        handler.onConfigUpdate(sdk.settings, sdk);
                        // Until the sdk marks settings as applied, the stored server id is also
                        // passed to the handler's onCustomEvent, with null as the second argument.
                        if (!sdk.settingsApplied)
                            handler.onCustomEvent(sdk.sessionManager.serverId, null);
                        GainsightPX.setSettingsApplied(sdk, true);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // settingsExpiry is used as an absolute time in milliseconds, so interval is the delay
        // until it.
        long interval = sdk.settingsExpiry(sdk.settings) - System.currentTimeMillis();
        // A negative delay means the settings already expired, so settingsRetryDelay is
        // scheduled instead of a past time.
        if (interval < 0) {
            sdk.logger.debug("settings already expired");
            interval = sdk.settingsRetryDelay(sdk.settings);
        }
        sdk.logger.debug("schedule in milli: " + interval);
        GainsightPX.scheduleSettingsFetch(sdk, interval);
    }
}
