/*
 * Stand-in for the host platform's id generator: ids that grow with time and carry their creation
 * time in their high bits.
 */
package kd.bos.id;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final long EPOCH = 1_600_000_000_000L;
    private static final int SEQUENCE_BITS = 22;
    private static final AtomicLong LAST = new AtomicLong();

    private ID() {
    }

    public static long genLongId() {
        long candidate = (System.currentTimeMillis() - EPOCH) << SEQUENCE_BITS;
        return LAST.updateAndGet(last -> Math.max(last + 1, candidate));
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }

    public static Date getCreateTime(long id) {
        return new Date((id >> SEQUENCE_BITS) + EPOCH);
    }
}
