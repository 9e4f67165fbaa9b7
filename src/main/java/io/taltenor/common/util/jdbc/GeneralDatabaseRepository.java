package io.taltenor.common.util.jdbc;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs work under MySQL named locks. These belong to the database session, so GET_LOCK and
 * RELEASE_LOCK must run on one connection, which the transactional methods and their checks
 * ensure.
 */
@Slf4j
public class GeneralDatabaseRepository {
    private final JdbcTemplate jdbcTemplate;

    public GeneralDatabaseRepository(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public Instant getDbTime() {
        // The database clock, not the JVM's, at microsecond precision.
        return jdbcTemplate.queryForObject("SELECT NOW(6);", (rs, n) -> rs.getTimestamp(1).toInstant());
    }

    /**
     * @param lockName      Max size is 64 characters.
     * @param doSynchronized Runs only if lock is acquired.
     * @return The result of calling doSynchronized, or null if lock wasn't acquired.
     * @deprecated prefer {@link #applyWithLock(String, int, Supplier, Supplier)}, which returns Optional
     */
    @Transactional
    @Deprecated
    public <R> Optional<R> doWithLock(
            @NotNull @Size(min = 1, max = 64) String lockName,
            int timeoutMilli,
            @NotNull Supplier<R> doSynchronized) {
        // Outside a transaction JdbcTemplate may take a different pooled connection per statement.
        // RELEASE_LOCK could then run on a session that never held the lock, leaving it held.
        // Calls that bypass the Spring proxy also land here.
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException("This GeneralDatabaseRepository class is not properly configured in the spring application context.  "
                    + "It MUST be a Spring managed bean so that Spring can apply transaction management support.  "
                    + "DO NOT CIRCUMVENT THIS ERROR MESSAGE, or actions that the application "
                    + "expect to run while holding a database LOCK WILL LEAK LOCKs.");
        }
        // This form throws IllegalStateException for a bad name, where applyWithLock throws
        // IllegalArgumentException.
        if (lockName == null || lockName.isEmpty() || lockName.length() > 64) {
            throw new IllegalStateException("lockName must be 1-64 chars. Invalid lockname: " + lockName);
        }
        boolean lockObtained = false;
        try {
            // GET_LOCK takes whole seconds; the wait is rounded up so it is never shorter than asked.
            lockObtained = jdbcTemplate.queryForObject("SELECT GET_LOCK(?,?);", long.class, lockName,
                            (int) Math.ceil(timeoutMilli / 1000.0))
                    != 0;
            if (lockObtained) {
                log.trace("Lock '{}' obtained.  Begining protected work: {}", lockName, doSynchronized);
                Optional<R> result = Optional.ofNullable(doSynchronized.get());
                log.trace("Protected work (holding lock '{}') completed: {}", lockName, doSynchronized);
                return result;
            } else {
                log.trace("Lock '{}' already taken.  Ignoring protected work: {}", lockName, doSynchronized);
                // Returns null, not an empty Optional, when the lock is busy or GET_LOCK fails, so
                // callers must null-check.
                return null;
            }
        } catch (final RuntimeException e) {
            // lockObtained turns true only after GET_LOCK succeeds, so an exception here with it
            // set came from doSynchronized. It is rethrown after the finally block releases the
            // lock.
            if (lockObtained) {
                // We initiated work, it erred.  Let the caller handle the exception.
                //   They signalled their protected work raised an exception, they are the ones to handle it.
                //   The 'finally' release due to exception, so we have no reason to silently drop the protected
                //   work's exception.
                log.debug(
                        "Protected work (holding lock '{}') has thrown an exception (attached) while processing.  Protected work: {}",
                        lockName, doSynchronized, e);
                throw e;
            }
            // This is a failure to obtain the lock.  This is okay and shouldn't abort anything.
            //   For example, if one service node has a lock while updating a record
            //   Another node could refuse to update that record at that time.
            log.warn(
                    "Failed to obtain a MySql Lock('{}') due to an underlying exception (attached.)  This will prevent the protected work from executing:  {}  Responding to calling code with non-exception result indicating the lock was not available.  If this persists, then developer intervention is required.  See attached exception from the GET_LOCK attempt.",
                    lockName, doSynchronized, e);
            // A failure to get the lock is logged and swallowed, never thrown.
            return null;  // There is no synchronized result.  Callers may be able to handle it.
        } finally {
            // Whatever happens, release the DB lock if if we got it.
            if (lockObtained) {
                log.trace("Releasing lock '{}' after protected work request: {}", lockName, doSynchronized);
                try {
                    Integer releaseCount = jdbcTemplate.queryForObject("SELECT RELEASE_LOCK(?);", int.class,
                            lockName);
                    // Any answer other than 1 means this session released nothing. The throw only
                    // routes to the error log below.
                    if (releaseCount != 1) {
                        throw new IllegalStateException(
                                "Release Lock attempt expected 1 released lock, but DB responded with: "
                                        + releaseCount);
                    }
                    log.trace("Released lock '{}'.", lockName, doSynchronized);
                } catch (Throwable t) {
                    log.error(
                            "Exception releasing lock '{}' after protected work request: {}   The MySql LOCK('{}') may have leaked!  This will result in the associated task appearing as if it is still processing when it is not.  This can be fixed by resetting the database connection, which is best done by restarting this service node.  See attached exception from the lock release attempt.",
                            lockName, doSynchronized, lockName, t);
                }
            }
        }
    }

    /**
     * Runs protected work while holding a lock.
     *
     * @param lockName         Max size is 64 characters.
     * @param timeoutMilli     Time to wait for the lock
     * @param doSynchronized   Runs only if lock is acquired. Result is wrapped in an Optional.
     * @param fallbackSupplier A fallback to run if the lock is not acquired. May be null, which returns an empty Optional.
     * @param <R>              Return type of the protected work\
     * @return An optional wrapping (1) the result of calling doSynchronized or (2) the result of calling fallbackSupplier. May be empty if a lock wasn't acquired and fallbackSupplier is null.
     */
    @Transactional
    public <R> Optional<R> applyWithLock(
            @Size(min = 1, max = 64) @NonNull String lockName,
            int timeoutMilli,
            @NonNull Supplier<R> doSynchronized,
            Supplier<R> fallbackSupplier) {

        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException("This GeneralDatabaseRepository class is not properly configured in the spring application context.  "
                    + "It MUST be a Spring managed bean so that Spring can apply transaction management support.  "
                    + "DO NOT CIRCUMVENT THIS ERROR MESSAGE, or actions that the application "
                    + "expect to run while holding a database LOCK WILL LEAK LOCKs.");
        }

        // A null lockName has already failed on Lombok's @NonNull with NullPointerException.
        if (lockName.isEmpty() || lockName.length() > 64) {
            throw new IllegalArgumentException("lockName must be 1-64 chars. Invalid lock name: " + lockName);
        }

        boolean lockObtained = false;
        try {
            lockObtained = jdbcTemplate.queryForObject("SELECT GET_LOCK(?,?);", long.class, lockName,
                    (int) Math.ceil(timeoutMilli / 1000.0)) != 0;
            if (lockObtained) {
                log.trace("Lock '{}' obtained.  Beginning protected work: {}", lockName, doSynchronized);
                Optional<R> result = Optional.ofNullable(doSynchronized.get());
                log.trace("Protected work (holding lock '{}') completed: {}", lockName, doSynchronized);
                return result;
            } else {
                log.trace("Lock '{}' already taken.  Ignoring protected work: {}, calling fallback method, if present", lockName, doSynchronized);
                // The fallback runs only when the lock was not obtained, whether busy or GET_LOCK
                // failed. A null fallback gives an empty Optional.
                return Optional.ofNullable(fallbackSupplier).map(Supplier::get);
            }
        } catch (RuntimeException e) {
            if (lockObtained) {
                // We initiated work, it erred.  Let the caller handle the exception.
                //   They signalled their protected work raised an exception, they are the ones to handle it.
                //   The 'finally' release due to exception, so we have no reason to silently drop the protected
                //   work's exception.
                log.debug("Protected work (holding lock '{}') has thrown an exception (attached) while processing. Protected work: {}", lockName, doSynchronized, e);
                throw e;
            }
            // This is a failure to obtain the lock.  This is okay and shouldn't abort anything.
            //   For example, if one service node has a lock while updating a record
            //   Another node could refuse to update that record at that time.
            log.warn(
                    "Failed to obtain a MySql Lock('{}') due to an underlying exception (attached.)  This will prevent the protected work from executing: {}  Responding to calling code with non-exception result indicating the lock was not available.  If this persists, then developer intervention is required.  See attached exception from the GET_LOCK attempt.",
                    lockName, doSynchronized, e);
            return Optional.ofNullable(fallbackSupplier).map(Supplier::get);
        } finally {
            // Whatever happens, release the DB lock if if we got it.
            if (lockObtained) {
                log.trace("Releasing lock '{}' after protected work request: {}", lockName, doSynchronized);
                try {
                    Integer releaseCount = jdbcTemplate.queryForObject("SELECT RELEASE_LOCK(?);", int.class, lockName);
                    // Null is checked first because unboxing a null Integer in the comparison
                    // would throw.
                    if (releaseCount == null || releaseCount != 1) {
                        throw new IllegalStateException("Release_Lock attempt expected 1 released lock, but DB responded with: " + releaseCount);
                    }
                    log.trace("Released lock '{}'.", lockName);
                } catch (Throwable t) {
                    log.error("Exception releasing lock '{}' after protected work request: {} The MySql LOCK('{}') may have leaked!  This will result in the associated task appearing as if it is still processing when it is not.  This can be fixed by resetting the database connection, which is best done by restarting this service node.  See attached exception from the lock release attempt.", lockName, doSynchronized, lockName, t);
                }
            }
        }
    }

    /**
     * Runs protected work while holding a lock.
     *
     * @param lockName       Max size is 64 characters.
     * @param timeoutMilli   Time to wait for the lock
     * @param doSynchronized Runs only if lock is acquired. Result is wrapped in an Optional.
     * @param <R>            Return type of the protected work\
     * @return An optional wrapping the result of calling doSynchronized. May be empty if a lock wasn't acquired.
     */
    @Transactional
    public <R> Optional<R> applyWithLock(
            @Size(min = 1, max = 64) @NonNull String lockName,
            int timeoutMilli,
            @NonNull Supplier<R> doSynchronized) {
        // Without a fallback, a busy lock yields an empty Optional.
        return applyWithLock(lockName, timeoutMilli, doSynchronized, null);
    }
}
