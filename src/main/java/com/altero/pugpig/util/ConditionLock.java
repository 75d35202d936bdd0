/*
 * Holds one Condition made by this same ReentrantLock, so callers lock, then await() or signal(),
 * then unlock on one object; calling either without holding the lock throws
 * IllegalMonitorStateException.
 */
package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition: await() waits for a signal() while the lock is held.
 */
public class ConditionLock extends ReentrantLock {

    private final Condition condition = newCondition();

    public void await() throws InterruptedException {
        condition.await();
    }

    public void signal() {
        condition.signal();
    }
}
