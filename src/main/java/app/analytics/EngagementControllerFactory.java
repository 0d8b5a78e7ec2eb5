package app.analytics;

import android.os.Handler;
import android.os.HandlerThread;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

public final class EngagementControllerFactory implements EventHandler.HandlerFactory {

    @Override
    public EventHandler create(ProjectSettings config, GainsightPX gainsightPX) {
        HandlerThread handlerThread = new HandlerThread("engagement-evaluation");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        ValueMap.a_2 temp = gainsightPX.n;
        if (temp != null && !SdkUtils.isEmptyMap(temp.a())){
            config = (ProjectSettings) gainsightPX.n.a();
        }

        return new EngagementController(gainsightPX.m,
                gainsightPX.q_2,
                config,
                gainsightPX.l,
                SdkUtils.getPrefs(gainsightPX.l, gainsightPX.d),
                gainsightPX.a_3,
                handler,
                gainsightPX.e_2,
                new DisplayLog(gainsightPX.m),
                new RuleEvaluator(new Marker()),
                gainsightPX.x,
                gainsightPX.H,
                gainsightPX.i);
    }

}
