package com.mm.rifle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's background work in order on one daemon thread.
 */
public class TaskExecutor {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rifle-executor");
        // Daemon, so a pending task never keeps the process alive. The single thread keeps tasks
        // in submit order.
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
