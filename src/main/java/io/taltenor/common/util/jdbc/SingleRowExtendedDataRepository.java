package io.taltenor.common.util.jdbc;

import io.taltenor.common.util.converter.BytesToUuidConverter;
import io.taltenor.common.util.converter.UuidToBytesConverter;
import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.Setter;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.data.util.Streamable;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * An {@link ExtendsRepository.ExtendedDataRepository} that stores the extended data object of each primary domain
 * object in a single table row, mapped by a {@link RowMapper}. In the approach of this implementation, no collection
 * operations across a result set are performed.
 *
 * @param <P>
 *            The type of the primary domain object.
 * @param <D>
 *            The type of the data object that is to be repositoried.
 */
public class SingleRowExtendedDataRepository<P, D> implements ExtendsRepository.ExtendedDataRepository<P, D> {

    /**
     * Converters between the UUID ids used in Java and the byte[] form of the foreign key column.
     */
    private static final UuidToBytesConverter idConverter = new UuidToBytesConverter();
    private static final BytesToUuidConverter bytesConverter = new BytesToUuidConverter();

    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * A function to extract the primary domain object ({@code P}) id. In this case id refers to the DB schema for the
     * {@link UUID} big ID values.
     */
    private final Function<P, UUID> getPrimaryId;

    /**
     * A map of property name to a function object that will extract the property value from an instance of D. Note that
     * for a foreing key field, typically the return object will be a {@code byte[]} representing the foreign
     * {@link UUID} key.
     */
    private final Map<String, Function<D, Object>> propertyGetters;

    /**
     * A mapper to map a single row to a single D. The resulting rows must include the parent primary's foreign key.
     * Thus D must map to a /single row/.
     */
    private final RowMapper<D> dataMapper;

    /** The foreign key to the parent, without any table prefix. */
    private final String primaryFkName;

    /** The name of the table that is bing mapped. Without schema prefix. */
    private final String tableName;

    /**
     * The comma-delimited list of columns to be mapped, including the foreign key to the parent.
     */
    private final String columns;

    /**
     * The comma-delimited list of named parameter keys to be inserted into the columns, one per column.
     */
    private final String paramKeys;

    /**
     * An indicator of whether data is required to be present for a given primary. By default, data is not required,
     * so create with null data is a no-op that returns null.
     */
    @Setter
    private boolean dataIsRequired = false;

    /**
     * An indicator that if true and data is null on update from the repository, then change it to no-op and simply call
     * {@link SingleRowExtendedDataRepository#read(Object)}. The default is {@code true}; when it is {@code false},
     * sending null data in update is a signal to delete the existing data.
     */
    @Setter
    private boolean treatNullAsNoChange = true;

    /**
     * An indicator to handle the case that the extended data record should be deleted when deletion of the
     * primary object is requested. The default, which is a no-op for just leaving the extended data record in place, is
     * false.
     */
    @Setter
    private boolean deleteDataOnPrimaryDelete = false;

    /**
     * Constructs a new relational single-row extended data repository.
     *
     * @param dataSource
     *            The data source to use.
     * @param getPrimaryId
     *            A function that converts the primary domain object into a {@link UUID}.
     * @param propertyGetters
     *            A map of column names to functions that return the field content of a data record. The foreign key
     *            column is filled from the primary id if it is not included.
     * @param dataMapper
     *            A {@link RowMapper} that maps a single row to a single datum record. This is not the same as mapping to
     *            a multi-row object.
     * @param foreignKey
     *            The name of the primary-datum foreign key column/field.
     * @param tableName
     *            The table/entity name.
     */
    public SingleRowExtendedDataRepository(
        DataSource dataSource,
        Function<P, UUID> getPrimaryId,
        Map<String, Function<D, Object>> propertyGetters,
        RowMapper<D> dataMapper,
        String foreignKey,
        String tableName) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.getPrimaryId = getPrimaryId;
        this.propertyGetters = propertyGetters;
        this.dataMapper = dataMapper;
        this.primaryFkName = foreignKey;
        this.tableName = tableName;
        // The set removes a duplicate foreign key. columns and paramKeys come from the same
        // unchanged set, so their orders match.
        Set<String> columns = new HashSet<>(propertyGetters.keySet());
        columns.add(foreignKey);
        this.columns = StringUtils.collectionToCommaDelimitedString(columns);
        this.paramKeys = columns.stream().map(name -> ":".concat(name)).collect(Collectors.joining(","));
    }

    @Override
    public D read(P primary) {
        // Returns null when no row exists; more than one row for the primary throws
        // IncorrectResultSizeDataAccessException. The bound parameter is named id, whatever the
        // foreign key column is called.
        return DataAccessUtils.singleResult(jdbcTemplate.query(
            selectFrom(tableName, columns) + namedParameter(primaryFkName, "id"),
            Map.of("id", idConverter.convert(getPrimaryId.apply(primary))),
            dataMapper));
    }

    @Override
    public Map<P, D> read(Streamable<P> primaries, ParameterizedSqlBuilder.Select primaryIds) {
        final ParameterizedSql subSelect = primaryIds.build();
        final Map<UUID, D> dataByPrimaryId = new HashMap<>();
        // The mapper only fills dataByPrimaryId, and its returned list is discarded. If several
        // rows share a foreign key, the last row read replaces the others.
        jdbcTemplate.query(
            selectFrom(tableName, columns) + inParameter(primaryFkName, subSelect),
            subSelect.getNamedParameters(),
            (RowMapper<D>)(rs, i) -> dataByPrimaryId.put(
                bytesConverter.convert(
                    rs.getBytes(primaryFkName)), dataMapper.mapRow(rs, i)));
        // Unlike Collectors.toMap, HashMap accepts null values, so a primary with no row maps to
        // null. A primary repeated in primaries keeps a single entry.
        final Map<P, D> results = new HashMap<>();
        for(final P primary : primaries) {
            final D data = dataByPrimaryId.get(getPrimaryId.apply(primary));
            results.put(primary, data);
        }
        return results;
    }

    @Override
    public D create(P primary, D extendedData) {
        // Null data throws only when dataIsRequired is set. Otherwise nothing is inserted and null
        // is returned.
        if(extendedData == null && dataIsRequired) {
            throw new IllegalStateException("Extended data is required, but is missing (null).");
        }
        else if(extendedData == null) {
            return null;
        }
        // Add both the property values to go into their respective columns as well the foreign key.
        Map<String, Object> params = new HashMap<>();
        for(final Map.Entry<String, Function<D, Object>> entry : propertyGetters.entrySet()) {
            params.put(entry.getKey(), entry.getValue().apply(extendedData));
        }
        // All data must contain a reference to the parent.
        if(!params.containsKey(primaryFkName)) {
            params.put(primaryFkName, idConverter.convert(getPrimaryId.apply(primary)));
        }
        // Every name in columns has a parameter here, because the foreign key was added above when
        // the getters lacked it.
        jdbcTemplate.update(insertInto(tableName, columns, paramKeys), params);
        return extendedData;
    }

    /**
     * Delete and insert share one transaction when called through a Spring proxy, so a failing
     * insert restores the old row. With treatNullAsNoChange false, null data deletes the row and,
     * unless dataIsRequired is set, inserts none.
     */
    @Transactional
    @Override
    public D update(P primary, D extendedData) {
        if(extendedData == null && treatNullAsNoChange) {
            return read(primary);
        }
        // Replace the existing row by deleting it and then creating it anew.
        jdbcTemplate.update(
            deleteFrom(tableName) + namedParameter(primaryFkName, primaryFkName),
            Map.of(primaryFkName, idConverter.convert(getPrimaryId.apply(primary))));
        return create(primary, extendedData);
    }

    @Override
    public D delete(P primary, D extendedData) {
        // Removes the row and returns null. Otherwise the row stays and extendedData is returned
        // unchanged.
        if(deleteDataOnPrimaryDelete) {
            jdbcTemplate.update(
                deleteFrom(tableName) + namedParameter(primaryFkName, primaryFkName),
                Map.of(primaryFkName, idConverter.convert(getPrimaryId.apply(primary))));
            return null;
        }
        return extendedData;
    }
}
