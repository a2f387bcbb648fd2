package com.calvodex.servicedesk.loadbalancer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock held from construction until close (try-with-resources), named by a key, that the nodes of a load-balanced
 * setup share. This install is a single node, so the lock is the node's own: one lock per key, taken by one thread at
 * a time.
 */
public class LoadbalancerSynchronized implements AutoCloseable {

    private static final String DEFAULT_KEY = "LoadbalancerSynchronized";

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    /**
     * Takes the program-wide lock.
     */
    public LoadbalancerSynchronized() {
        this(DEFAULT_KEY);
    }

    /**
     * Takes the lock of the key, waiting while another thread holds it.
     */
    public LoadbalancerSynchronized(String key) {
        lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        lock.lock();
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
