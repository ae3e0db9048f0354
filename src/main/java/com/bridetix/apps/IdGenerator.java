package com.bridetix.apps;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes, so PendingIntents made for different jobs do not replace each other. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
