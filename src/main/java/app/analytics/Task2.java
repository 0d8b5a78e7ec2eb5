package app.analytics;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

public abstract class Task2<T> {
    public interface TaskFactory {
        String getName();

        Task2<?> createTask(ValueMap valueMap, GainsightPX gainsightPX);
    }

    /**
     * Does nothing by default. QueueAction.FLUSH calls this on any Task2 without casting.
     */
    public void flush() {
        // noop
    }
}
