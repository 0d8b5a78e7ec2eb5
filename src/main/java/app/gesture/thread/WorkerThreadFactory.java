/*
 * Wraps each pooled task in a named, background-priority PriorityThread.
 */
package app.gesture.thread;

import java.util.concurrent.ThreadFactory;

public class WorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new PriorityThread(runnable);
    }
}
