/*
 * Builds a new EditorFeature from the given instance's logger and enabled flag, ignoring the
 * project settings.
 */
package app.analytics;

import com.gainsight.px.mobile.GainsightPX;

public final class EditorFactory
        implements EventHandler.HandlerFactory
{
    @Override
    public EventHandler create(final ProjectSettings projectSettings, final GainsightPX gainsightPX)
    {
        return new EditorFeature(gainsightPX.logger, gainsightPX.enabledFlag);
    }
}
