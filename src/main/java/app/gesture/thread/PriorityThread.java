/*
 * Threads that drop themselves to background scheduling priority before running their task, each
 * named with a shared counter that starts at 1.
 */
package app.gesture.thread;

import android.os.Process;

import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThread extends Thread {
    public static final AtomicInteger threadSequence = new AtomicInteger(1);

    public PriorityThread(Runnable runnable) {
        super(runnable, "Examplesoft-" + threadSequence.getAndIncrement());
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
    }
}
