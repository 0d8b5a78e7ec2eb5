/*
 * Builds an EngagementController for the SDK, giving it a freshly started HandlerThread,
 * preferring non-empty cached settings over the passed config, and wiring in the SDK instance's
 * shared logger, executor, API, session manager and callback.
 */
package app.analytics;

import android.os.Handler;
import android.os.HandlerThread;

import com.gainsight.px.mobile.GainsightPX;

public final class EngagementControllerFactory implements EventHandler.HandlerFactory {

    @Override
    public EventHandler create(ProjectSettings config, GainsightPX gainsightPX) {
        // Each create call starts a new thread; its looper runs event evaluation in onPayload and
        // the periodic sync.
        HandlerThread handlerThread = new HandlerThread("engagement-evaluation");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        // A non-empty settings cache replaces the config that was passed in.
        if (gainsightPX.settingsCache != null && !SdkUtils.isEmptyMap(gainsightPX.settingsCache.get())){
            config = (ProjectSettings) gainsightPX.settingsCache.get();
        }

        return new EngagementController(gainsightPX.logger,
                gainsightPX.enabledFlag,
                config,
                gainsightPX.context,
                SdkUtils.getPrefs(gainsightPX.context, gainsightPX.storageName),
                gainsightPX.executor,
                handler,
                gainsightPX.api,
                new DisplayLog(gainsightPX.logger),
                new RuleEvaluator(new Marker()),
                gainsightPX.sessionManager,
                gainsightPX.engagementCallback,
                gainsightPX.apiKey);
    }

}
