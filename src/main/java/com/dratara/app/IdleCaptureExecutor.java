/*
 * Builds an executor that runs tasks one at a time, in submission order, on a single daemon
 * thread; that thread ends after one idle second and is recreated on the next submission.
 */
package com.dratara.app;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class IdleCaptureExecutor {
    private IdleCaptureExecutor() {}

    static ThreadPoolExecutor create() {
        return new ThreadPoolExecutor(
                0,
                1,
                1L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                task -> {
                    Thread thread = new Thread(task, "helpdesk-accessibility-capture");
                    thread.setDaemon(true);
                    return thread;
                });
    }
}
