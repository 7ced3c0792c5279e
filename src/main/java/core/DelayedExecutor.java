package core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task on one background thread, the given number of seconds after it was handed in.
 */
public class DelayedExecutor {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final int delaySeconds;

    public DelayedExecutor(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public void execute(Runnable task) {
        this.executor.schedule(task, this.delaySeconds, TimeUnit.SECONDS);
    }
}
