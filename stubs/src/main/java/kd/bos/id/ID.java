/*
 * Stand-in for the platform (kd.bos): new ids, counted up from a start the host resets for
 * each run, far above the ids a case file gives.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final long START = 1_000_000L;
    private static final AtomicLong NEXT = new AtomicLong(START);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static void reset() {
        NEXT.set(START);
    }
}
