package io.taltenor.common.util.jdbc;

import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.data.util.Streamable;
import org.springframework.lang.Nullable;

/**
 * Join/Extend Optimization Interface for DB Operations
 * 
 * This is not a Spring managed bean.  Just a class in a library.
 * 
 * Loads, creates, updates and deletes "extended data" for primary records,
 * dispatching to a per-type repository and operating on collections of primaries
 * so that the extended data of many primaries can be read in one batch per type.
 *  
 * @param <P> Primary class the stores the repeated extended data objects.
 * @param <E> Extended Data class field that contains the repeated data in the primary class.
 */
public class ExtendsRepository<P, E> {
    /**
     * Maps a primary to its key in extendedDataReposByType. A null key means the primary has no
     * extended data, and it gets null injected.
     */
    private final Function<P, ?> getExtendedDataType;
    private final BiConsumer<P, E> setExtendedData;
    /**
     * Held as passed in, not copied.
     */
    private final Map<?, ExtendedDataRepository<P, ? extends E>> extendedDataReposByType;

    /**
     * One implementation per extended-data type. The batch read keys its result by primary, so
     * primaries need equals and hashCode that stay stable while in use. A primary absent from the
     * result gets null.
     */
    public interface ExtendedDataRepository<P, D> {
        @Nullable
        D read(P primary);

        Map<P, D> read(Streamable<P> primaries, ParameterizedSqlBuilder.Select primaryIds);

        @Nullable
        D create(P primary, @Nullable D extendedData);

        @Nullable
        D update(P primary, @Nullable D extendedData);

        @Nullable
        D delete(P primary, @Nullable D extendedData);

        /**
         * These defaults only format strings. For example, selectFrom("t", "a, b") gives "SELECT
         * a, b FROM t WHERE ", to be followed by a condition such as namedParameter("fk", "id"),
         * which gives "fk = :id".
         */
        default String selectFrom(String tableName, String columns) {
            return String.format("SELECT %s FROM %s WHERE ", columns, tableName);
        }

        default String deleteFrom(String tableName) {
            return String.format("DELETE FROM %s WHERE ", tableName);
        }

        default String insertInto(String tableName, String columns, String paramKeys) {
            return String.format("INSERT INTO %s (%s) VALUES (%s)", tableName, columns, paramKeys);
        }

        default String namedParameter(String primaryFkName, String parameterName) {
            return String.format("%s = :%s", primaryFkName, parameterName);
        }

        /**
         * A null subSelect throws NoSuchElementException from orElseThrow.
         */
        default String inParameter(String primaryFkName, ParameterizedSql subSelect) {
            return String.format("%s in (%s)", primaryFkName, Optional.ofNullable(subSelect).map(ParameterizedSql::getSql).orElseThrow());
        }
    }

    public ExtendsRepository(Function<P, ?> getExtendedDataType,
                             BiConsumer<P, E> setExtendedData,
                             Map<?, ExtendedDataRepository<P, ? extends E>> extendedDataReposByType) {
        this.getExtendedDataType = getExtendedDataType;
        this.setExtendedData = setExtendedData;
        this.extendedDataReposByType = extendedDataReposByType;
    }

    /**
     * Loads the "extended data" for this primary class.
     * 
     * @param <D> Extended data class that can be returned by this method.
     * @param primary Primary class
     * @return primary that was injected.
     */
    public <D extends E> P inject(P primary) {
        // Discover a reference to the repo we need to use to read & create "extended" data
        //    Either using the primary data and a builder function or
        //    Preferably, a map/dispatch hint if there are different implementations for different types of extensions.
        ExtendedDataRepository<P, D> repo = getRepo(primary);
        // If we have a repo, then at least one associate exists.  Load it.
        D extendedData = repo == null ? null : repo.read(primary);
        // Inject the extended data designed for the primary data.
        return inject(primary, extendedData);
    }

    /**
     * Runs one repo read per distinct non-null type rather than one per primary. Returns the same
     * Streamable, with its primaries changed in place.
     */
    @SuppressWarnings("unchecked")
    public <D extends E, S extends Streamable<P>> S inject(S primaries, ParameterizedSqlBuilder.Select primaryIds) {
        Map<Object, Set<P>> primariesByExtendedDataType = new HashMap<>();
        // Buckets are HashSets, so the repo reads each of several equal primaries once; every
        // primary of a type, equal ones included, is then injected from the original primaries.
        for (P primary : primaries) {
            // Get the type of each primary
            Object type = getExtendedDataType.apply(primary);
            // Bucket the primary by its type.
            primariesByExtendedDataType.computeIfAbsent(type, k -> new HashSet<>()).add(primary);
        }
        // We now have a list of primary objects by type.
        // Lookup the expected extended data by "type" and run as many batch loads as there are Extended Data types
        for (Map.Entry<Object, Set<P>> primariesSetOfType : primariesByExtendedDataType.entrySet()) {
            Object typeKey = primariesSetOfType.getKey();
            if (typeKey == null) {
                // Primaries with no type get null without any repo call.
                primaries.filter(p -> getExtendedDataType.apply(p) == null).forEach(p -> inject(p, null));
            } else {
                // Unchecked because the map value is declared as ? extends E, while D is whatever
                // the caller infers.
                ExtendedDataRepository<P, D> typeRepo = (ExtendedDataRepository<P, D>) extendedDataReposByType.get(typeKey);
                // Misconfigured system if we cannot find a repo.  Should be completely configured to hold extension data for any of the existing primary types.
                if (typeRepo == null) {
                    // The throw comes before this type's read, but buckets visited earlier, in
                    // HashMap order, have already been injected.
                    throw new IllegalStateException("Invalid Spring Configuration.  Missing an ExtendedDataRepo for type: " + typeKey);
                } else {
                    // Get a list of type-specific primaries from the larger body of mixed code.
                    Set<P> primariesOfType = primariesSetOfType.getValue();
                    // "Read"
                    //   Ask the type specific repo to read the extended data all in one shot for all primaries of that type.
                    Map<P, D> extendedDataPerPrimary = typeRepo.read(Streamable.of(primariesOfType), primaryIds);
                    // Loop back through all primariesOfOfType, pulling out the the extendedData for the matching primary.
                    primaries.filter(p -> typeKey.equals(getExtendedDataType.apply(p))).forEach(primary -> {
                        // Lookup the new extendedData for this primary from the big result-set of allData.
                        D data = extendedDataPerPrimary.get(primary);
                        // Inject it.
                        inject(primary, data);
                    });
                }
            }
        }
        return primaries;
    }

    /**
     * Creates new extension data according to the given primary and returns it injected into that primary.
     * 
     * @param <D> Extension data class that can be returned by this method.
     * @param primary Primary class
     * @param extendedData Extension data
     * @return primary that was injected.
     */
    public <D extends E> P createAndInject(P primary, @Nullable D extendedData) {
        // Discover a reference to the repo we need to use to read & create "extended" data
        ExtendedDataRepository<P, D> repo = getRepo(primary);
        // If we have a repo, or are to create new extension data.
        extendedData = repo == null ? null : repo.create(primary, extendedData);
        // Inject the extension data designed for the primary data.
        return inject(primary, extendedData);
    }

    /**
     * Updates new extension data according to the given primary and returns it injected into that primary.
     * 
     * @param <D> Extension data class that can be returned by this method.
     * @param primary Primary class
     * @param extendedData Extension data
     * @return primary that was injected.
     */
    public <D extends E> P updateAndInject(P primary, @Nullable D extendedData) {
        // Discover a reference to the repo we need to use to read & create "extended" data
        ExtendedDataRepository<P, D> repo = getRepo(primary);
        // If we have a repo, or are to create new extension data.
        extendedData = repo == null ? null : repo.update(primary, extendedData);
        // Inject the extension data designed for the primary data.
        return inject(primary, extendedData);
    }

    /**
     * Deletes/nullifies extension data according to the given primary and returns it injected into that primary.
     * 
     * @param <D> Extension data class that can be returned by this method.
     * @param primary Primary class
     * @param extendedData Extension data
     * @return primary that was injected.
     */
    public <D extends E> P deleteAndInject(P primary, @Nullable D extendedData) {
        // Discover a reference to the repo we need to use to read & create "extended" data
        ExtendedDataRepository<P, D> repo = getRepo(primary);
        // If we have a repo, or are to create new extension data.
        extendedData = repo == null ? null : repo.delete(primary, extendedData);
        // Inject the extension data designed for the primary data.
        return inject(primary, extendedData);
    }

    // TODO: Unchecked cast here is not typesafe
    @SuppressWarnings("unchecked")
    private <D extends E> ExtendedDataRepository<P, D> getRepo(P primary) {
        // Get the type of the primary
        Object typeKey = getExtendedDataType.apply(primary);
        // No type means no extended data repo.
        if (typeKey == null) {
            // A null key, or a key with no registered repo, makes the single-primary methods skip
            // the repo and inject null, dropping any extendedData passed to create, update or
            // delete. The batch inject throws for a missing repo instead.
            return null;
        }
        return (ExtendedDataRepository<P, D>) extendedDataReposByType.get(typeKey);
    }

    // Sets the extended data on the primary and returns the primary.
    private <D extends E> P inject(P primary, @Nullable D newData) {
        // Also called with null, so the setter must accept null.
        setExtendedData.accept(primary, newData);
        return primary;
    }
}
