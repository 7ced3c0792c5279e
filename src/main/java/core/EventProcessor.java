package core;

import java.util.concurrent.BlockingQueue;

import pro.userx.Event;

/**
 * SdkCore's worker: writes each event of the queue to the session until interrupted.
 */
public class EventProcessor implements Runnable {
    private final BlockingQueue queue;

    public EventProcessor(BlockingQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                SessionStorage.addEvent((Event) this.queue.take());
            }
        } catch (InterruptedException e) {
            SdkLog.info("UserX", "event processor stopped");
        }
    }
}
