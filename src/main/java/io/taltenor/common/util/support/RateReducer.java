package io.taltenor.common.util.support;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

/**
 * Runs a task at most once per lease window for each Redis lock name, across all processes sharing
 * that Redis.
 */
@AllArgsConstructor
@Slf4j
public class RateReducer {

    private RedissonClient redissonClient;

    /**
     * @param name execute with the given lock that is rate limited
     * @param lockTimeoutMillis how long the lock is held once acquired; if the lock cannot be acquired then the
     *                          execution of the runnable is skipped
     * @param runnable the execution to rate limit. Expected to not throw any exceptions
     */
    public void doIfLockAvailable(final String name, final long lockTimeoutMillis, final Runnable runnable) {
        // Example: name "sync" uses the lock "rate-reducer.sync".
        doIfLockAvailable(name, "rate-reducer." + name, lockTimeoutMillis, runnable);
    }

    /**
     * @param executionName name of the execution of the runnable, used for debugging and naming
     * @param lockName the name of the lock specifically, lock is held in redis and is available to all processes using
     *                 the same redis backend
     * @param lockTimeoutMillis how long the lock is held once acquired; if the lock cannot be acquired then the
     *                          execution of the runnable is skipped
     * @param runnable the execution to rate limit. Expected to not throw any exceptions
     */
    public void doIfLockAvailable(final String executionName, final String lockName, final long lockTimeoutMillis, final Runnable runnable) {
        log.trace("Locking and running reducer for {}", executionName);
        try {
            final RLock lock = redissonClient.getLock(lockName);
            // A wait of 0 returns at once, so callers never block. The lock is never unlocked
            // here, so it holds for the whole lease and suppresses further runs until it expires,
            // even when the task finishes early. The lock is re-entrant, so a lock already held,
            // even by this thread, skips the run.
            final boolean lockAcquired = !lock.isLocked() && lock.tryLock(0, lockTimeoutMillis, TimeUnit.MILLISECONDS);
            if (lockAcquired) {
                log.debug("Executing {}", executionName);
                // An exception from the runnable propagates out of this method, and the lock stays
                // held until the lease ends.
                runnable.run();
            }
        } catch (InterruptedException e) {
            log.error("Error running reducer {}", executionName, e);
            // Restores the interrupt flag. The runnable is not executed.
            Thread.currentThread().interrupt();
        }
    }
}
