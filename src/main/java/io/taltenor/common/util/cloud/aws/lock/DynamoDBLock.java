/*
 * Runs a piece of work while holding a named lock in a DynamoDB lock table, so callers that share
 * the table and the name do not run it at the same time. Both entry points build the same acquire
 * options and hand any acquired item to one wrapper. That wrapper runs the supplier and releases
 * the lock whether the supplier returns or throws, and a lock that is not obtained yields an empty
 * Optional.
 */
package io.taltenor.common.util.cloud.aws.lock;

import com.amazonaws.services.dynamodbv2.AcquireLockOptions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBLockClient;
import com.amazonaws.services.dynamodbv2.LockItem;
import com.amazonaws.services.dynamodbv2.model.LockCurrentlyUnavailableException;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

@Builder(setterPrefix = "with")
@RequiredArgsConstructor
@AllArgsConstructor
@Slf4j
public class DynamoDBLock {

    @NonNull
    private final AmazonDynamoDBLockClient lockClient;
    @NonNull
    private final String name;
    /**
     * Extra attributes stored with the lock item; null is allowed and is sent as an empty map.
     */
    private Map<String, AttributeValue> additionalAttributes;

    /**
     * Lets the client wait for the lock under its own wait rules; an empty result means the lock
     * was not obtained, not that the supplier produced nothing.
     */
    public <T> Optional<T> doWithLock(Supplier<T> supplier) {
        try {
            return lockClient.tryAcquireLock(AcquireLockOptions.builder(name)
                            .withDeleteLockOnRelease(true)
                            .withReentrant(false)
                            .withAdditionalAttributes(
                                    Optional.ofNullable(additionalAttributes).orElse(Map.of()))
                            .build())
                    .map(execute(supplier))
                    .orElseGet(() -> {
                        log.debug("Failed to acquire lock '{}'", name);
                        return Optional.empty();
                    });
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as doWithLock, but tells the client not to wait when another owner already holds the
     * lock.
     */
    public <T> Optional<T> doWithLockNonBlocking(Supplier<T> supplier) {
        try {
            return lockClient.tryAcquireLock(AcquireLockOptions.builder(name)
                            .withDeleteLockOnRelease(true)
                            .withReentrant(false)
                            .withShouldSkipBlockingWait(true)
                            .withAdditionalAttributes(
                                    Optional.ofNullable(additionalAttributes).orElse(Map.of()))
                            .build())
                    .map(execute(supplier))
                    .orElseGet(() -> {
                        log.debug("Failed to acquire lock '{}'", name);
                        return Optional.empty();
                    });
        } catch (LockCurrentlyUnavailableException e) {
            log.trace("Failed to acquire lock '{}'", name);
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Releases in both branches, so the lock item is deleted whether the work finishes or fails;
     * the release happens before the result is wrapped or the exception is rethrown.
     */
    private <T> Function<LockItem, Optional<T>> execute(Supplier<T> supplier) {
        return lockItem -> {
            log.debug("Acquired lock '{}'", lockItem.getPartitionKey());
            try {
                T result = supplier.get();
                lockClient.releaseLock(lockItem);
                log.debug("Released lock '{}' after completing work", lockItem.getPartitionKey());
                return Optional.of(result);
            } catch (Exception e) {
                lockClient.releaseLock(lockItem);
                log.debug(
                        "Released lock '{}' after catching exception: {}",
                        lockItem.getPartitionKey(),
                        e.getMessage());
                // Rethrowing keeps the failure visible to the caller; only unchecked exceptions
                // can reach here, since Supplier declares none.
                throw e;
            }
        };
    }
}
