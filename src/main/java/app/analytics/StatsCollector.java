/*
 * Accumulates screen-view and event counts and totals on a dedicated background HandlerThread. The
 * constructor starts the thread before creating the handler, because getLooper needs a started
 * thread. Callers send messages to the handler: what 1 counts a view and adds arg1 to the view
 * total. What 2 counts an event and adds a name and amount pair to the event total and to a
 * running sum per name. Any other code throws an AssertionError, and the handler updates the
 * counters on that thread.
 */
package app.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class StatsCollector {
    public long viewCount;
    public long viewTotal;

    public long eventCount;
    public long eventTotal;

    public Map<String, Long> totalsByName = new HashMap<>();

    public final HandlerThread thread = new HandlerThread("Gainsight-Stats", Process.THREAD_PRIORITY_BACKGROUND);
    public final StatsHandler handler;

    public static class StatsHandler extends Handler {
        public final StatsCollector owner;

        public StatsHandler(Looper looper, StatsCollector owner) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // screen view, arg1 holds the amount
                    owner.viewCount++;
                    owner.viewTotal+= msg.arg1;
                    break;
                case 2: // tracked event, obj holds (name, amount)
                    Pair<String,Long> track = (Pair<String, Long>) msg.obj;

                    owner.eventCount++;
                    owner.eventTotal += track.second;

                    // The first amount for a name is stored as is, and later ones add to it; for
                    // example, 5 then 3 gives 8.
                    Long total = owner.totalsByName.get(track.first);
                    if (total == null) {
                        owner.totalsByName.put(track.first, track.second);
                    } else {
                        owner.totalsByName.put(track.first, total + track.second);
                    }
                    break;
                default:
                    throw new AssertionError("Unknown Stats handler message: " + msg);
            }
        }
    }

    public StatsCollector() {
        thread.start();
        this.handler = new StatsHandler(thread.getLooper(), this);
    }
}
