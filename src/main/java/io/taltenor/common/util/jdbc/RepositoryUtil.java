package io.taltenor.common.util.jdbc;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.listener.RetryListenerSupport;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * Utilities for object to db mapping
 *
 */
@Slf4j
public class RepositoryUtil {

    private RepositoryUtil() {
        // No instantiation
    }

    /**
     * Returns a hex string representation of the given {@link UUID}, for use in inserting and updating in database
     * tables. Hiphens are removed.
     *
     * @param id
     *            The id to get a hex string for. May not be {@code null} and will produce a
     *            {@link IllegalArgumentException}.
     * @return The string representation, which will be 2xlength of an array of derived bytes and will be ((16*2)=32)
     *         chars long.
     */
    public static final String toHexString(final UUID id) {
        if(id == null) {
            throw new IllegalArgumentException("ID may not be null");
        }
        // UUID.toString gives 36 lower-case chars with four hyphens, and stripping them leaves 32
        // hex digits. For example, 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000.
        return id.toString().replaceAll("-", "");
    }

    /**
     * Returns the single element from a collection if present else empty. Throws an {@link IllegalStateException}
     * if the collection holds more than one element.
     * @param results The list to check
     * @param <T> The underlying type of the list
     * @return The single element, or empty if the collection is empty
     */
    public static final <T> Optional<T> oneOrEmpty(final Collection<T> results) {
        // A null collection throws NullPointerException here. Only the first two elements are
        // read; size() is asked only for the log message.
        final Iterator<T> resultIterator = results.iterator();
        if(!resultIterator.hasNext()) {
            return Optional.empty();
        }
        final T result = resultIterator.next();
        if(resultIterator.hasNext()) {
            log.warn("A sql statement expected to return at most one {} has resulted in {} results.  "
                + "The first two results in the set are {} and {}.",
                result.getClass().getSimpleName(), results.size(), result, resultIterator.next());
            throw new IllegalStateException(
                "Constraint violation.  More than one result found where at most one was expected.");
        }
        return Optional.of(result);
    }

    /**
     * A helper method for retrieving an entity after a sql command to insert or update it, checking that exactly one
     * row was affected.
     * @param updateCount The number of rows updated
     * @param getter The method to use to retrieve the inserted/updated entity
     * @param idSupplier The supplier to use obtain the id from
     * @param <I> The type of the id
     * @param <T> The underlying type of the entity
     * @return The object from the getter method
     */
    public static final <I, T> T getAfterUpdate(final int updateCount, final Function<I, Optional<T>> getter,
        final Supplier<I> idSupplier) {
        // Zero or several affected rows fail before idSupplier or the getter is called.
        if(updateCount != 1) {
            log.warn("An attmept to insert or update an entity in the DB has resulted in an update count of {}.  "
                + "Exactly one was expected.", updateCount);
            throw new IllegalStateException("Failed to insert or update a row.");
        }
        final I id = idSupplier.get();
        // A row counted as written but not found afterwards also throws, after logging the id that
        // was looked up.
        return getter.apply(id)
            .orElseThrow(() -> {
                log.warn(
                    "The supplied getter function failed to return an entity even after the insert or update command "
                    + "suposedly inserted or updated a row.  The id of the target row was {}",
                    id);
                return new IllegalStateException("Failed to get row that was just inserted or updated!?!");
            });
    }

    /**
     * Convenience method for generating a valid id for rows.
     *
     * @return A newly generated random id.
     */
    public static final UUID generateUuid() {
        // UUID.randomUUID yields a random version 4 UUID.
        return UUID.randomUUID();
    }

    /**
     * Given an array of bytes representation a {@link UUID}, construct a new {@link UUID} from it.
     *
     * @param bytes
     *            The bytes to be interpreted must be of lenght 16.
     * @throws IllegalArgumentException
     *             if the length of the array is not 16.
     * @throws NullPointerException
     *             if the {@code bytes} array is null.
     * @return A newly created {@link UUID}.
     */
    public static final UUID UUIDfromBinary(final byte[] bytes) {
        // Big-endian order: bytes 0-7 form the most significant long and bytes 8-15 the least, so
        // bytes[0] becomes the top byte of the UUID.
        if(bytes.length != 16) {
            throw new IllegalArgumentException();
        }
        long msl = 0;
        int i = 0;
        for(; i < 8; i++) {
            // The & 0xff stops sign extension; without it, byte 0x9f would widen to a negative
            // value and set every higher bit. The counter i carries over into the second loop.
            msl = msl << 8 | bytes[i] & 0xff;
        }
        long lsl = 0;
        for(; i < 16; i++) {
            lsl = lsl << 8 | bytes[i] & 0xff;
        }

        return new UUID(msl, lsl);
    }

    public static final Map<String, Class<?>> columnsFromEntity(final Class<?> entityClass) {
        Map<String, Class<?>> columns = new HashMap<>();
        // Only fields declared on this class are read, not inherited ones. Static and transient
        // fields are kept; only synthetic ones are skipped. Field names are used as column names.
        final Field[] fields = entityClass.getDeclaredFields();
        for(Field f : fields) {
            // skip synthetic fields
            if(!f.isSynthetic()) {
                columns.put(f.getName(), f.getType());
            }
            else {
                log.debug("Skipping field {} due to transient or synthetic.", f.getName());
            }
        }
        return columns;
    }

    /**
     * A convenience method for creating a map of columns from a list of entity classes.
     * @param entityClasses The classes to create the mapping form
     * @return The column map
     */
    public static final Map<String, Map<String, Class<?>>> createColumnMaps(final List<Class<?>> entityClasses) {
        final Map<String, Map<String, Class<?>>> mapHolder = new HashMap<>();
        entityClasses.forEach(entityClass -> {
            // Entries are keyed by simple name, so classes with the same simple name in different
            // packages overwrite each other, and the last one listed wins.
            mapHolder.put(entityClass.getSimpleName(), RepositoryUtil.columnsFromEntity(entityClass));
        });
        return mapHolder;
    }

    public static final Map<String, Class<?>> getColumnMap(final Map<String, Map<String, Class<?>>> mapHolder,
        final Class<?> entityClass) {
        // Returns null, not an empty map, for an unregistered class. The SQL builders turn that
        // null into IllegalArgumentException.
        if(mapHolder.containsKey(entityClass.getSimpleName())) {
            return mapHolder.get(entityClass.getSimpleName());
        }
        return null;
    }

    public static final String formatSqlVal(final String value, final Class<?> fieldType) {
        log.trace("Formatting {} for {}", value, fieldType);
        // UUID fields are wrapped in UNHEX so that a hex string parameter, such as one from
        // toHexString, is stored as binary. ("id", UUID.class) gives "UNHEX(:id)"; any other type
        // gives ":id".
        if(fieldType == UUID.class)
            return "UNHEX(:" + value + ")";
        return ":" + value;
    }

    /**
     * Builds an insert statement for a particular column mapping. An example of the intendend use is:
     * <pre>
     * RepositoryUtil.sqlInsertStatement("mySchema", MyObject.class, MyObject.getColumnMap(), parameters);
     * </pre>
     *
     * @param schema The schema of the table
     * @param entityClass The entity class for which to construct the insert statement
     * @param mapHolder The map that contains the column mapping for the given entity class
     * @param namedParameters The set of parameters for which there will be data
     * @return The generated Sql string for inserting a given object into the database
     */
    public static final String sqlInsertStatement(final String schema,
        final Class<?> entityClass,
        final Map<String, Map<String, Class<?>>> mapHolder,
        final Map<String, Object> namedParameters) {
        final Map<String, Class<?>> columns = getColumnMap(mapHolder, entityClass);
        if(columns == null) {
            throw new IllegalArgumentException(
                "No column mapping present for entity " + entityClass.getSimpleName());
        }
        final StringBuilder sql = new StringBuilder();
        // The table name is the simple class name with every "DTO" removed, e.g. UserDTO becomes
        // User.
        final String tableName = entityClass.getSimpleName().replace("DTO", "");
        sql.append("INSERT INTO " + schema + "." + tableName + " (");
        // Both loops walk the same unchanged map, so column names and values line up. A column is
        // written when namedParameters contains its key, even if the mapped value is null.
        columns.forEach((column, fieldType) -> {
            if(namedParameters.containsKey(column)) {
                sql.append(column);
                sql.append(",");
            }
        });
        // Drops the comma after the last column.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(") VALUES (");
        columns.forEach((column, fieldType) -> {
            if(namedParameters.containsKey(column)) {
                sql.append(formatSqlVal(column, fieldType));
                sql.append(",");
            }
        });
        sql.deleteCharAt(sql.length() - 1);
        // For example, with schema s, class UserDTO, an id of type UUID and a String name, the
        // result is "INSERT INTO s.User (id,name) VALUES (UNHEX(:id),:name);". Column order
        // follows the map.
        sql.append(");");
        return sql.toString();
    }

    /**
     * Builds a where clause for a sql statement for a particular column mapping. An example of the intendend use is:
     * <pre>
     * RepositoryUtil.sqlWhereClause(MyObject.class, MyObject.getColumnMap(), parameters, "tabName");
     * </pre>
     *
     * @param entityClass The entity class for which to construct the where clause statement
     * @param mapHolder The map that contains the column mapping for the given entity class
     * @param parameters The set of parameters for which there is data
     * @param prefix The optional table prefix used to qualify the column names
     * @return  The generated string that represents the where clause of the sql statement for a given object, or an
     *          empty string when no parameter names a mapped column
     */
    public static final String sqlWhereClause(final Class<?> entityClass,
        final Map<String, Map<String, Class<?>>> mapHolder,
        final Map<String, Object> parameters,
        final String prefix) {
        final Map<String, Class<?>> columns = getColumnMap(mapHolder, entityClass);
        if(columns == null) {
            throw new IllegalArgumentException(
                "No column mapping present for entity " + entityClass.getSimpleName());
        }

        final StringBuilder sql = new StringBuilder();
        sql.append(" WHERE ");
        // Each matched column appends " col=:col AND". With prefix "t" and only name matching, the
        // result is " WHERE  t.name=:name " once the last AND is cut.
        columns.forEach((column, fieldType) -> {
            if(parameters.containsKey(column)) {
                sql.append(" ");
                if(prefix != null) {
                    sql.append(prefix + ".");
                }
                sql.append(column);
                sql.append("=");
                sql.append(formatSqlVal(column, fieldType));
                sql.append(" AND");
            }
        });
        // Removes only the final "AND", which leaves a trailing space. With no condition there is
        // no WHERE either, as a bare WHERE is not valid SQL.
        if(sql.indexOf("AND") != -1)
            sql.delete(sql.length() - "AND".length(), sql.length());
        else
            return "";
        return sql.toString();
    }

    /**
     * A SQL retryTemplate for retrying SQL statements
     *
     * @param sqlRetryCount The number of retries to attempt
     * @param waitBetweenRetries The time to wait between retries
     * @return The generated SQL retry template
     */
    public static final RetryTemplate sqlRetryTemplate(final int sqlRetryCount, Duration waitBetweenRetries) {
        final RetryTemplate retryTemplate = new RetryTemplate();
        final FixedBackOffPolicy backoffPolicy = new FixedBackOffPolicy();
        backoffPolicy.setBackOffPeriod(waitBetweenRetries.toMillis());
        retryTemplate.setBackOffPolicy(backoffPolicy);
        // maxAttempts counts the first try, so a sqlRetryCount of 3 means up to three attempts,
        // i.e. two retries. Only PessimisticLockingFailureException and its subclasses are
        // retried; any other exception is rethrown at once.
        final SimpleRetryPolicy retryPolicy =
            new SimpleRetryPolicy(
                sqlRetryCount,
                Map.of(PessimisticLockingFailureException.class, Boolean.TRUE));
        retryTemplate.setRetryPolicy(retryPolicy);
        retryTemplate.setListeners(new RetryListener[] { new RetryListenerSupport() {
            @Override
            public <T, E extends Throwable> void onError(
                RetryContext context,
                RetryCallback<T, E> callback,
                Throwable t) {
                if(t instanceof PessimisticLockingFailureException) {
                    // The retry count has already been incremented when onError runs, so it equals
                    // sqlRetryCount on the last failed attempt. With 3, attempts 1 and 2 log at
                    // info and attempt 3 logs at warn. toSeconds truncates, so a 1500 ms wait is
                    // reported as 1 second.
                    if(context.getRetryCount() >= sqlRetryCount) {
                        log.warn("Database deadlock detected on all {} attempt(s).", sqlRetryCount, t);
                    }
                    else {
                        log.info("Database deadlock detected on attempt {} of {}. Will retry in {} seconds",
                            context.getRetryCount(),
                            sqlRetryCount,
                            waitBetweenRetries.toSeconds(),
                            t);
                    }
                }
            }
        }
        });
        return retryTemplate;
    }
}
