package com.calvodex.servicedesk.loadbalancer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the server-wide lock while open, so that one such block runs at a time; closing releases it.
 */
public class LoadbalancerSynchronized implements AutoCloseable {

    private static final ReentrantLock LOCK = new ReentrantLock();

    public LoadbalancerSynchronized() {
        LOCK.lock();
    }

    @Override
    public void close() {
        LOCK.unlock();
    }
}
