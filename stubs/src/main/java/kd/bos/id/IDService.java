// Stand-in for the host platform (kd.bos): new record ids, growing with the clock, so unique across runs.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class IDService {

    private static final IDService SERVICE = new IDService();
    private final AtomicLong last = new AtomicLong();

    public static IDService get() {
        return SERVICE;
    }

    public long genLongId() {
        return last.updateAndGet(v -> Math.max(v + 1, System.currentTimeMillis() * 1000));
    }
}
