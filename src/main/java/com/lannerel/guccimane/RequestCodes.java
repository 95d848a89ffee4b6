/*
 * Gives each caller a distinct integer from one shared atomic counter.
 */
package com.lannerel.guccimane;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no earlier PendingIntent of this process has used.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first code handed out is 1001; incrementAndGet keeps codes distinct
     * across threads.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
