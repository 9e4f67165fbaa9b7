package io.taltenor.common.util.jdbc;

import io.taltenor.common.util.converter.BytesToUuidConverter;
import io.taltenor.common.util.converter.UuidToBytesConverter;
import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.Setter;

import org.springframework.data.util.Streamable;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * An {@link ExtendsRepository.ExtendedDataRepository} that wraps an isolated implementation of
 * {@link RowMapper} that is capable of mapping the many-to-one relations that form the basis of multi-row
 * extended data. Each row mapped by the {@link RowMapper} corresponds to a single {@link Set<R>} member in the
 * resulting data object.
 *
 * @param <P>
 *            The type of the primary domain object.
 * @param <R>
 *            The type of the multirow datum object upon which the collection work.
 * @param <D>
 *            The type of the data object that is to be repsoited.
 */
public class MultiRowExtendedDataRepository<P, R, D> implements ExtendsRepository.ExtendedDataRepository<P, D> {

    /**
     * Converters between the UUID ids used in Java and the byte[] form that is bound to and read
     * from the foreign key column.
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
     * A function that extracts the {@link Set} of R.
     */
    private final Function<D, Set<R>> getDatums;

    /**
     * A map of property name to a function object that will extract the property value from an instance of R. Note that
     * for a foreing key field, typically the return object will be a {@code byte[]} representing the foreign
     * {@link UUID} key.
     */
    private final Map<String, Function<R, Object>> propertyGetters;

    /**
     * A mapper to map a single row to a single R. The resulting rows must include the parent primary's foreign key.
     * Thus R can map to a /single row/.
     */
    private final RowMapper<R> datumMapper;

    /**
     * A function to collect a set of Rs into a single D.
     */
    private final Function<Set<R>, D> datumCollector;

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
     * {@link MultiRowExtendedDataRepository#read(Object)}. The default is {@code true}; when it is {@code false},
     * sending null data in update is a signal to delete the existing data.
     */
    @Setter
    private boolean treatNullAsNoChange = true;

    /**
     * An indicator to handle the case that the extended data records should be deleted when deletion of the
     * primary object is requested. The default, which is a no-op for just leaving the extended data record in place, is
     * false.
     */
    @Setter
    private boolean deleteDataOnPrimaryDelete = false;

    /**
     * Constructs a new relational multi-row extended data repository.
     *
     * @param dataSource
     *            The data source to use.
     * @param getPrimaryId
     *            A function that converts the primary domain object into a {@link UUID}.
     * @param getDatums
     *            A function that converts a the super datum object into a {@link Set} of its member datum objects.
     * @param propertyGetters
     *            A map of property names to getter functions for the datum columns.
     * @param datumMapper
     *            A {@link RowMapper} that maps a single row to a single datum record. This is not the same as mapping
     *            to a multi-row object.
     * @param datumCollector
     *            Converts the {@link Set} of datums returned by the {@link RowMapper} into the super datum object.
     * @param foreignKey
     *            The name of the primary-datum foreign key column/field.
     * @param tableName
     *            The table/entity name.
     */
    public MultiRowExtendedDataRepository(
        DataSource dataSource,
        Function<P, UUID> getPrimaryId,
        Function<D, Set<R>> getDatums,
        Map<String, Function<R, Object>> propertyGetters,
        RowMapper<R> datumMapper,
        Function<Set<R>, D> datumCollector,
        String foreignKey,
        String tableName) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.getPrimaryId = getPrimaryId;
        this.getDatums = getDatums;
        this.propertyGetters = propertyGetters;
        this.datumMapper = datumMapper;
        this.datumCollector = datumCollector;
        this.primaryFkName = foreignKey;
        this.tableName = tableName;
        // A set, so a foreign key that is also among the property getters appears only once.
        // columns and paramKeys are both built from this one unchanged set, so their orders match.
        // For example, {name, parent_id} yields "name,parent_id" with ":name,:parent_id", or both
        // in the other order.
        Set<String> columns = new HashSet<>(propertyGetters.keySet());
        columns.add(foreignKey);
        this.columns = StringUtils.collectionToCommaDelimitedString(columns);
        this.paramKeys = columns.stream().map(name -> ":".concat(name)).collect(Collectors.joining(","));
    }

    @Override
    public D read(P primary) {
        // Returns every row for the primary's id. No rows gives datumCollector an empty set, and
        // rows whose mapped datums are equal collapse into one member.
        List<R> datums = jdbcTemplate.query(
            selectFrom(tableName, columns) + namedParameter(primaryFkName, primaryFkName),
            Map.of(primaryFkName, idConverter.convert(getPrimaryId.apply(primary))),
            datumMapper);
        return datumCollector.apply(new HashSet<>(datums));
    }

    @Override
    public Map<P, D> read(Streamable<P> primaries, ParameterizedSqlBuilder.Select primaryIds) {
        ParameterizedSql subSelect = primaryIds.build();
        Map<UUID, Set<R>> datumsByPrimaryId = new HashMap<>();
        // The mapper works only by side effect. It groups each mapped datum under the UUID read
        // from the foreign key column, which is always selected because columns includes it. The
        // list of Booleans the query returns is discarded.
        jdbcTemplate.query(
            selectFrom(tableName, columns) + inParameter(primaryFkName, subSelect),
            subSelect.getNamedParameters(),
            (RowMapper<Boolean>)(rs, i) -> datumsByPrimaryId.computeIfAbsent(bytesConverter.convert(
                rs.getBytes(primaryFkName)), k -> new HashSet<>()).add(datumMapper.mapRow(rs, i)));
        // A primary with no rows gets an empty set, as in the single read. Collectors.toMap throws
        // if primaries holds the same element twice or if datumCollector returns null for any
        // primary.
        return primaries.stream().collect(Collectors.toMap(
            Function.identity(),
            p -> datumCollector.apply(datumsByPrimaryId.getOrDefault(getPrimaryId.apply(p), new HashSet<>()))));
    }

    @Override
    public D create(P primary, D extendedData) {
        // Null data throws only when dataIsRequired is set. Otherwise nothing is written and null
        // is returned.
        if(extendedData == null && dataIsRequired) {
            throw new IllegalStateException("Extended data is required, but is missing (null).");
        }
        else if(extendedData == null) {
            return null;
        }
        final Set<R> datums = getDatums.apply(extendedData);
        // When data is not required, a null or empty set is accepted: no row is inserted and
        // extendedData is still returned.
        if((datums == null || datums.isEmpty()) && dataIsRequired) {
            throw new IllegalStateException("Extended data is required, but no datum rows were returned "
                + "from the getDatums method.");
        }
        else if(datums != null && !datums.isEmpty()) {
            // Java cannot create an array of a generic type, hence the raw Map array. batchUpdate
            // takes one parameter map per inserted row.
            @SuppressWarnings("unchecked")
            Map<String, Object>[] paramMaps = new Map[datums.size()];
            final byte[] pkBytes;
            // When the getters supply the foreign key, each datum's own value is used. Otherwise
            // the primary's id is converted once and shared by every row.
            if(propertyGetters.containsKey(primaryFkName)) {
                pkBytes = null;
            }
            else {
                pkBytes = idConverter.convert(getPrimaryId.apply(primary));
            }
            int i = 0;
            for(final R datum : datums) {
                final int rowNum = i++;
                paramMaps[rowNum] = new HashMap<String, Object>();
                for(final Map.Entry<String, Function<R, Object>> entry : propertyGetters.entrySet()) {
                    paramMaps[rowNum].put(entry.getKey(), entry.getValue().apply(datum));
                }
                if(pkBytes != null) {
                    paramMaps[rowNum].put(primaryFkName, pkBytes);
                }
            }
            // One insert per datum in a single batch, all binding values by name to the same
            // column list.
            jdbcTemplate.batchUpdate(insertInto(tableName, columns, paramKeys), paramMaps);
        }
        return extendedData;
    }

    /**
     * Delete and re-insert run in one transaction when called through a Spring proxy. A failure in
     * create, such as missing required data, therefore rolls back the delete. With
     * treatNullAsNoChange false, null data deletes every row and inserts none.
     */
    @Transactional
    @Override
    public D update(P primary, D extendedData) {
        if(extendedData == null && treatNullAsNoChange) {
            return read(primary);
        }
        jdbcTemplate.update(
            deleteFrom(tableName) + namedParameter(primaryFkName, primaryFkName),
            Map.of(primaryFkName, idConverter.convert(getPrimaryId.apply(primary))));
        return create(primary, extendedData);
    }

    @Override
    public D delete(P primary, D extendedData) {
        // Removes all rows for the primary and returns null. Otherwise the rows stay and
        // extendedData is handed back unchanged.
        if(deleteDataOnPrimaryDelete) {
            jdbcTemplate.update(
                deleteFrom(tableName) + namedParameter(primaryFkName, primaryFkName),
                Map.of(primaryFkName, idConverter.convert(getPrimaryId.apply(primary))));
            return null;
        }
        return extendedData;
    }
}
