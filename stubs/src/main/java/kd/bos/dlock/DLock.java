// Stand-in for the Cosmic platform: a distributed lock by key (an in-process lock here)
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private int held;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public void lock() {
        lock.lock();
        held++;
    }

    public void unlock() {
        lock.unlock();
        held--;
    }

    /** releases what this lock still holds */
    @Override
    public void close() {
        for (; held > 0; held--) {
            lock.unlock();
        }
    }
}
