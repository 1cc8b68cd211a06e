package com.obdenix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process, for instance as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private IdGenerator() {
    }

    /**
     * @return the next id, starting at 1.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
