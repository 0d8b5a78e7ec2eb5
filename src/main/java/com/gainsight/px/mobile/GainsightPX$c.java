package com.gainsight.px.mobile;

import app.analytics.ConfigDelegate;
import app.analytics.EngagementApi;

/**
 * Receives the server's answers for the SDK: EngagementApi.dispatchResponse parses them with val$a
 * and hands the server id to this$0's SessionManager.
 */
public class GainsightPX$c implements EngagementApi.ResponseListener {
    public final GainsightPX this$0;
    public final ConfigDelegate val$a;

    public GainsightPX$c(GainsightPX sdk, ConfigDelegate configDelegate) {
        this.this$0 = sdk;
        this.val$a = configDelegate;
    }
}
