/*
 * Pool with one core thread and an unbounded queue, whose threads come from WorkerThreadFactory
 * and so run at background priority.
 */
package app.gesture.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor extends ThreadPoolExecutor {
    public TaskExecutor() {
        super(1, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new WorkerThreadFactory());
    }
}
