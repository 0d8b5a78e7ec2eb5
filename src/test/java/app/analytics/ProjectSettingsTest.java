/*
 * Checks that the three enabled flags cascade downward: a false client flag turns off tracking and
 * auto-tracking, and a false tracking flag turns off auto-tracking.
 */
package app.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectSettingsTest {
    /**
     * A null client or tracking flag leaves out its enabled key, but autoTrack must be non-null
     * because Map.of rejects null values.
     */
    static ProjectSettings settings(Boolean client, Boolean tracking, Boolean autoTrack) {
        return new ProjectSettings(Map.of(
                "client", client == null ? Map.of() : Map.of("enabled", client),
                "tracking", tracking == null ? Map.of("autoTrack", Map.of("enabled", autoTrack))
                        : Map.of("enabled", tracking, "autoTrack", Map.of("enabled", autoTrack))));
    }

    @Test
    public void enabledCascadesFromClientToTrackingToAutoTrack() {
        // With both upper keys absent, auto-tracking still reads as enabled, so a missing flag
        // counts as on.
        assertTrue(settings(null, null, true).getTracking().getAutoTrack().isEnabled());
        assertFalse(settings(false, true, true).isEnabled());
        assertFalse(settings(false, true, true).getTracking().isEnabled());
        assertFalse(settings(false, true, true).getTracking().getAutoTrack().isEnabled());
        assertFalse(settings(true, false, true).getTracking().getAutoTrack().isEnabled());
        assertFalse(settings(true, true, false).getTracking().getAutoTrack().isEnabled());
        assertTrue(settings(true, true, true).getTracking().isEnabled());
    }
}
