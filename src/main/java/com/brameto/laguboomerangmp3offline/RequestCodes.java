/*
 * Hands out request codes from one shared counter; each call returns the current value and
 * advances it atomically, so concurrent callers never get the same code.
 */
package com.brameto.laguboomerangmp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must stay distinct from each other.
 */
public final class RequestCodes {

    // Seeded from the clock: PendingIntents outlive the process, and a counter restarting at the
    // same value would hand out codes that earlier, still pending intents hold.
    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        // Past Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE and keeps counting.
        return next.getAndIncrement();
    }
}
