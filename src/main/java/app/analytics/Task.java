package app.analytics;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

public abstract class Task<T> {
    public interface TaskFactory {
        String getName();

        Task<?> createTask(ValueMap valueMap, GainsightPX gainsightPX);
    }

    /**
     * Does nothing by default. QueueAction.FLUSH calls this on any Task without casting.
     */
    public void flush() {
        // noop
    }
}
