package com.mivorio.dev850235.app1034170;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Intents that differ only in extras would share one
 * PendingIntent under the same code, so each gets a new one.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // Codes start at 1 and are never the same in one process, even across threads. The count
        // starts again when the process restarts.
        return lastCode.incrementAndGet();
    }
}
