/*
 * Stand-in for the host platform's distributed lock: here an in-process lock per key. The lock
 * belongs to the DLock object that took it, whichever thread unlocks or closes it; a second
 * DLock on the same key cannot take it until then. tryLock does not wait.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    public void unlock() {
        HOLDERS.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
