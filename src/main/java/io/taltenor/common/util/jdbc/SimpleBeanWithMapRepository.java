/*
 * Persists beans whose map property is spread across rows: each map entry becomes one table row
 * carrying the bean id, the entry's key and value, and copies of the bean's other columns. Reads
 * select the live rows (deletedAt = 0) and pass them to a supplied ResultSetExtractor that builds
 * the beans. Paged reads and find build a WITH query that ranks distinct ids, counts them and cuts
 * one page, and extractPage splits the count row from the data rows. Writes pass values through
 * typeCheck, so UUIDs, enums, instants, Semver and JsonNode reach JDBC as bytes, strings or
 * timestamps. Updates diff the stored map against the new one, soft delete removed or changed
 * keys, then insert replacement rows that copy bean columns from a row read before the delete.
 */
package io.taltenor.common.util.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import io.taltenor.common.util.converter.BytesToUuidConverter;
import io.taltenor.common.util.converter.UuidToBytesConverter;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.SqlUnionBuilder;
import io.taltenor.common.util.jdbc.sql.SqlUpdateBuilder;
import io.taltenor.common.util.jdbc.sql.SqlWithBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores a bean with a map property as one row per map entry, all rows sharing the bean id.
 * Rows are soft deleted.
 *
 * This repository expects as a convention the following fields:
 * <ul>
 *     <li>"createdBy"</li>
 *     <li>"createdAt"</li>
 *     <li>"updatedAt"</li>
 *     <li>"deletedBy"</li>
 *     <li>"deletedAt"</li>
 * </ul>
 *
 * @param <BEAN> The type of bean stored by this repository.  Written values are converted as follows:
 *              <ul>
 *                  <li>{@link java.time.Instant} is written as a java.sql.Timestamp</li>
 *                  <li>Enums are written via the enum name string value</li>
 *                  <li>com.vdurmont.semver4j.Semver is written via the Semver string value</li>
 *                  <li>JsonNode is written via its string value</li>
 *                  <li>{@link java.util.UUID} is read and written as a 16 byte array, using
 *                      {@link UuidToBytesConverter} and {@link BytesToUuidConverter}
 *                  </li>
 *              </ul>
 */
@Slf4j
public class SimpleBeanWithMapRepository<BEAN> {
    /**
     * Shared by every read of an id column ("RESULT UUID" in idsExtractor); ids are stored as 16
     * byte arrays, so the converters must stay paired with the column type.
     */
    private static final Converter<byte[], UUID> BYTES_ID_CONVERTER = new BytesToUuidConverter();
    private static final Converter<UUID, byte[]> ID_BYTES_CONVERTER = new UuidToBytesConverter();

    private final NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Receives all live entry rows that a query returns and is expected to fold rows sharing an id
     * into one bean; this class never groups rows itself.
     */
    private final ResultSetExtractor<List<BEAN>> beanExtractor;
    private final String tableName;
    private final String idColumnName;
    private final String mapKeyColumnName;
    private final String mapValueColumnName;
    /**
     * Reads the map property back out of a loaded bean so that update can diff the stored entries
     * against the new ones.
     */
    private final Function<BEAN, Map<?,?>> getMap;
    /**
     * Column list for every full-row select; being a HashSet, the order of the selected columns is
     * not fixed, so the extractor must read columns by name.
     */
    private final Set<String> columnNames = new HashSet<>();
    /**
     * Orders the page half of the paged unions by rank, so entry rows come back grouped in page
     * order.
     */
    private final Sort resultNumberSort = Sort.by(Sort.Direction.ASC, "`RESULT NUMBER`");
    /**
     * Default window order and the tie-breaker appended to every caller sort, so paging over ids
     * is deterministic.
     */
    private final Sort idSort;

    public <E extends Enum<E>> SimpleBeanWithMapRepository(
            DataSource dataSource,
            ResultSetExtractor<List<BEAN>> beanExtractor,
            String tableName,
            E idColumnName,
            Function<BEAN, Map<?,?>> getMap,
            E mapKeyColumnName,
            E mapValueColumnName,
            Class<E> columnNames) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.beanExtractor = beanExtractor;
        this.tableName = tableName;
        this.idColumnName = idColumnName.name();
        this.mapKeyColumnName = mapKeyColumnName.name();
        this.mapValueColumnName = mapValueColumnName.name();
        this.getMap = getMap;
        // Every constant of the column enum becomes a selectable column; the three named columns
        // are added again explicitly, which the set absorbs if they are already constants.
        Arrays.stream(columnNames.getEnumConstants()).map(E::name).forEach(this.columnNames::add);
        this.columnNames.add(this.idColumnName);
        this.columnNames.add(this.mapKeyColumnName);
        this.columnNames.add(this.mapValueColumnName);

        this.idSort = Sort.by(Sort.Direction.ASC, this.idColumnName);
    }

    /**
     * A null id is rejected up front rather than producing a query that matches no rows.
     */
    public Optional<BEAN> getById(@NotNull UUID id) {
        if(id == null) {
            throw new IllegalStateException("Can not get by null id.");
        }

        // Selects every live entry row of the id, one per map key, so the extractor can rebuild
        // the whole map.
        ParameterizedSql sql = SqlSelectBuilder.select(columnNames)
                .from(tableName)
                .where(FlatWhere.all(idColumnName, id, "deletedAt", 0))
                .build();

        log.trace("getById: sql='{}' for id={}", sql.getSql(), id);

        // The extractor returns a list of beans; RepositoryUtil.oneOrEmpty reduces that list to an
        // Optional.
        return RepositoryUtil.oneOrEmpty(jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), beanExtractor));
    }


    /**
     * Selects the beans in batches of 100 ids, each batch ordered by id.  The order of the given ids is not kept.
     */
    public List<BEAN> getByIds(@NotNull Collection<UUID> ids) {
        if(ids == null) {
            throw new IllegalStateException("Can not get by null ids.");
        }

        if(ids.isEmpty()) {
            return List.of();
        }

        // Capacity is a guess at one bean per id; the extractor decides how many beans each batch
        // actually yields.
        List<BEAN> results = new ArrayList<>(ids.size());
        Iterator<UUID> idIterator = ids.iterator();
        final int batchSize = 100;
        // A set, so duplicate ids within one batch are queried once; duplicates split across
        // batches can return the same bean twice.
        Set<UUID> batch = new HashSet<>(batchSize);

        do {
            int i = 0;
            // The hasNext check comes first, so no id is consumed when the batch is full: at i =
            // 100 the comparison fails and the next id stays for the next batch, e.g. 250 ids give
            // batches of 100, 100 and 50.
            while(idIterator.hasNext() && (i++ < batchSize)) {
                batch.add(idIterator.next());
            }

            // Each batch is an IN query on the id column restricted to live rows and sorted by id;
            // results are appended batch after batch.
            ParameterizedSql sql = SqlSelectBuilder.select(columnNames)
                    .from(tableName)
                    .where(FlatWhere.all(idColumnName, Operators.in(batch), "deletedAt", 0))
                    .sortBy(idSort)
                    .build();

            log.trace("getByIds(ids.batched): sql='{}' ids={}", sql.getSql(), batch);

            List<BEAN> batchResults = jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), beanExtractor);

            results.addAll(batchResults);

            // Cleared instead of reallocated; the SQL has already been built from this batch, and
            // the do-while runs again only while ids remain.
            batch.clear();
        } while(idIterator.hasNext());

        return results;
    }

    /**
     * This returns all entries in ascending id order.
     */
    public List<BEAN> getAll() {
        // Returns every live entry row of every bean, sorted by id so rows of one bean stay
        // adjacent for the extractor.
        ParameterizedSql sql = SqlSelectBuilder.select(columnNames)
                .from(tableName)
                .where(FlatWhere.column("deletedAt", 0))
                .sortBy(idSort)
                .build();

        log.trace("getAll: sql='{}'", sql.getSql());

        return jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), beanExtractor);
    }

    /**
     * A null or unpaged request becomes Pageable.unpaged(), and the sort always ends in the id,
     * e.g. name ASC becomes name ASC, id ASC.
     */
    public Page<BEAN> getAll(@NotNull Pageable pageable) {
        pageable = normalize(pageable);

        Sort sort = normalize(pageable.getSort());

        // Both union halves need the same column count: three bookkeeping columns plus every table
        // column.
        List<String> metaColumnNames = new ArrayList<>(columnNames.size() + 3);
        metaColumnNames.add("meta.`TOTAL COUNT` as \"TOTAL COUNT\"");
        metaColumnNames.add("null as \"RESULT NUMBER\"");
        metaColumnNames.add("null as \"RESULT UUID\"");
        metaColumnNames.addAll(columnNames);

        // Page rows carry their rank and id in the bookkeeping columns and a null count, so only
        // the first (meta) row holds the total.
        List<String> pageIdsAndColumnNames = new ArrayList<>(columnNames.size() + 3);
        pageIdsAndColumnNames.add("null as \"TOTAL COUNT\"");
        pageIdsAndColumnNames.add("pageIds.`RESULT NUMBER` as \"`RESULT NUMBER\"");
        pageIdsAndColumnNames.add("pageIds.`RESULT UUID` as \"RESULT UUID\"");
        pageIdsAndColumnNames.addAll(columnNames);

        // Reads ranks and ids from resultIds; the same select serves as the whole pageIds body
        // when unpaged.
        SqlSelectBuilder.Limit partialSelect =
                SqlSelectBuilder.select(List.of("resultIds.`RESULT NUMBER`", "resultIds.`RESULT UUID`"))
                        .from("resultIds");

        // Page cut by LIMIT/OFFSET on ranked ids, not on entry rows, so a page of size 10 always
        // covers 10 beans however many entries each has; page 2 of size 10 skips ranks 1 to 20.
        ParameterizedSqlBuilder.Select pageIdsSelect = pageable.isPaged() ? partialSelect.limit(pageable.getPageSize()).offset(pageable.getOffset()) : partialSelect;

        // resultIds ranks each live id by the window order, meta counts ranked ids, pageIds cuts
        // one page, and the union returns the count row followed by every live entry row of each id
        // on the page.
        ParameterizedSql sql = SqlWithBuilder.with("resultIds").as(
                SqlSelectBuilder.select(
                        List.of("DISTINCT DENSE_RANK() over w as \"RESULT NUMBER\"", idColumnName + " as \"RESULT UUID\""))
                        .from(tableName)
                        .where(FlatWhere.column("deletedAt", 0))
                        .withWindow("w", toSql(sort)))
                .with("meta").as(SqlSelectBuilder.select("count(*) as \"TOTAL COUNT\"").from("resultIds"))
                .with("pageIds").as(pageIdsSelect)
                .execute(
                    SqlUnionBuilder.union(
                        SqlSelectBuilder.select(metaColumnNames)
                                .from("meta")
                                .leftJoin(tableName, SqlSelectBuilder.on("1", "0")),
                        SqlSelectBuilder.select(pageIdsAndColumnNames)
                            .from("pageIds")
                            .join(tableName, SqlSelectBuilder.on("pageIds.`RESULT UUID`", idColumnName))
                            .where(FlatWhere.column("deletedAt", 0))
                            .sortBy(resultNumberSort)
                ))
            .build();

        log.trace("getAll(paginated): sql='{}' pageable={}", sql.getSql(), pageable);

        // this::count is used only when the query returns no row at all and the offset is
        // non-zero, to report the total for an out-of-range page.
        return jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), extractPage(beanExtractor, pageable, this::count));
    }

    /**
     * Counts distinct ids because each bean occupies one row per entry, e.g. two beans with 3 and
     * 2 entries are 5 live rows but a count of 2.
     */
    public long count() {
        ParameterizedSql sql = SqlSelectBuilder.select("count(DISTINCT " + idColumnName + ")")
                .from(tableName)
                .where(FlatWhere.column("deletedAt", 0))
                .build();

        log.trace("count(): sql='{}'", sql.getSql());

        return jdbcTemplate.queryForObject(sql.getSql(), sql.getNamedParameters(), Long.class);
    }

    /**
     * Same distinct-id count, with the caller's where clause combined with the live-row condition.
     */
    public long count(@Nullable WhereClause whereClause) {
        ParameterizedSql sql = SqlSelectBuilder.select("count(DISTINCT " + idColumnName + ")")
                .from(tableName)
                .where(FlatWhere.all("qhere clause", whereClause,"deletedAt", 0))
                .build();

        log.trace("count(where): sql='{}' with parameters={} where={}", sql.getSql(), sql.getNamedParameters(), whereClause);

        return jdbcTemplate.queryForObject(sql.getSql(), sql.getNamedParameters(), Long.class);
    }

    /**
     * This method will return a list of unique ids matching the where clause.  If there is more than one row for a
     * given id, there will be only a single entry in the list.
     */
    public List<UUID> find(@Nullable WhereClause whereClause) {
        // Delegates with a null pageable, which normalize turns into an unpaged request, so every
        // matching id is returned.
        return find(whereClause, null).getContent();
    }

    /**
     * Used under extractPage, whose first next() already consumed the count row, so this loop
     * starts at the first page row and reads only the id column.
     */
    private final ResultSetExtractor<List<UUID>> idsExtractor = resultSet -> {
        List<UUID> ids = new ArrayList<>();

        while(resultSet.next()) {
            byte[] idBytes = resultSet.getBytes("RESULT UUID");

            // getBytes returns null for SQL NULL; wasNull is checked as well, and either case adds
            // a null to the list rather than skipping the row.
            if(idBytes == null || resultSet.wasNull()) {
                ids.add(null);
            } else {
                ids.add(BYTES_ID_CONVERTER.convert(idBytes));
            }
        }

        return ids;
    };

    /**
     * This method will return a possibly paged list of unique ids matching the where clause.
     * If there is more than one row for a given id, there will be a single entry in the list.
     * The ids are ranked by the pageable's sort followed by the id.
     */
    public Page<UUID> find(@Nullable WhereClause whereClause, @Nullable Pageable pageable) {
        // Same normalization as the paged getAll: unpaged when null, and the sort always gains a
        // final id order.
        pageable = normalize(pageable);

        Sort sort = normalize(pageable.getSort());

        // A paged request asking for fewer than one row skips the ranking query and answers with
        // only the filtered count.
        if(pageable.isPaged() && pageable.getPageSize() < 1) {
            return new PageImpl<>(List.of(), pageable, count(whereClause));
        }

        // Only the three bookkeeping columns are selected, since find returns ids rather than
        // table rows.
        List<String> metaColumnNames = new ArrayList<>(3);
        metaColumnNames.add("meta.`TOTAL COUNT` as \"TOTAL COUNT\"");
        metaColumnNames.add("null as \"RESULT NUMBER\"");
        metaColumnNames.add("null as \"RESULT UUID\"");

        List<String> pageIdsAndColumnNames = new ArrayList<>(3);
        pageIdsAndColumnNames.add("null as \"TOTAL COUNT\"");
        pageIdsAndColumnNames.add("pageIds.`RESULT NUMBER` as \"`RESULT NUMBER\"");
        pageIdsAndColumnNames.add("pageIds.`RESULT UUID` as \"RESULT UUID\"");

        SqlSelectBuilder.Limit partialSelect =
                SqlSelectBuilder.select(List.of("resultIds.`RESULT NUMBER`", "resultIds.`RESULT UUID`"))
                        .from("resultIds");

        // Offset and limit apply to ranked distinct ids, e.g. size 5 at page 1 returns ranks 6 to
        // 10.
        ParameterizedSqlBuilder.Select pageIdsSelect = pageable.isPaged() ? partialSelect.limit(pageable.getPageSize()).offset(pageable.getOffset()) : partialSelect;

        // Same three-step WITH query as the paged getAll, but resultIds applies the caller's where
        // clause, and the union needs no join because no table columns are returned.
        ParameterizedSql sql = SqlWithBuilder.with("resultIds").as(
                SqlSelectBuilder.select(
                        List.of("DISTINCT DENSE_RANK() over w as \"RESULT NUMBER\"", idColumnName + " as \"RESULT UUID\""))
                        .from(tableName)
                        .where(FlatWhere.all("where clause", whereClause, "deletedAt", 0))
                        .withWindow("w", toSql(sort)))
                .with("meta").as(SqlSelectBuilder.select("count(*) as \"TOTAL COUNT\"").from("resultIds"))
                .with("pageIds").as(pageIdsSelect)
                .execute(
                        SqlUnionBuilder.union(
                                SqlSelectBuilder.select(metaColumnNames).from("meta"),
                                SqlSelectBuilder.select(pageIdsAndColumnNames).from("pageIds")
                                        .sortBy(resultNumberSort)
                        ))
                .build();

        log.trace("find(where,pageable): sql='{}' with parameters={} where={} pageable={}",
                sql.getSql(),
                sql.getNamedParameters(),
                whereClause,
                pageable
        );

        // The first row supplies the total from meta; idsExtractor then reads the ids of the
        // remaining rows in rank order.
        return jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), extractPage(idsExtractor, pageable, this::count));
    }

    /**
     * @return a pageable, returns an unpaged pageable if the input pageable is null or {@link Pageable#isUnpaged()}.
     */
    private Pageable normalize(@Nullable Pageable pageable) {
        // Callers may pass null; mapping it to Pageable.unpaged() lets later code call isPaged and
        // getSort without null checks.
        if(pageable == null || pageable.isUnpaged()) {
            return Pageable.unpaged();
        }

        return pageable;
    }

    /**
     * @return a sort of {@link #idSort} or a sort of the input sort plus a secondary order by the id to ensure
     * a stable paged return set.
     * */
    private Sort normalize(@Nullable Sort sort) {
        // Appending idSort keeps ties in the caller's sort from reordering between page queries,
        // e.g. two beans with the same name always rank in id order.
        if(sort == null || sort.isUnsorted()) {
            return idSort;
        }

        return sort.and(idSort);
    }

    /**
     * Return a SQL string representing the sort-by column names.
     */
    private String toSql(@NotNull Sort sort) {
        // An unsorted Sort yields an empty window definition.
        if(sort.isUnsorted()) {
            return "";
        }

        StringBuilder sql = new StringBuilder(256);

        sql.append("ORDER BY ");

        sort.forEach(order -> {
            // Only plain identifiers or backtick-quoted names of letters, digits, spaces, $ and _
            // are emitted; any other property is skipped silently, so the window order can lose a
            // requested column.
            if (order.getProperty().matches("`[ a-zA-Z0-9$_]+`|[a-zA-Z0-9$_]+")) {
                sql.append(order.getProperty())
                        .append(' ')
                        .append(order.isAscending() ? "ASC" : "DESC")
                        .append(", ");
            }
        });

        // All properties were skipped, so only the "ORDER BY " prefix remains and no clause is
        // returned.
        if(sql.length() == "ORDER BY ".length()){
            return "";
        }

        // Turns the last ", " into two spaces, e.g. "ORDER BY name ASC, id ASC, " becomes "ORDER
        // BY name ASC, id ASC  ".
        sql.setCharAt(sql.length() - 2, ' ');

        return sql.toString();
    }

    /**
     * Note: Nested enums are not supported.  Only the first level can contain an enum type.
     * @param mapValue the map Object of keyed entries
     * @param nameValuePairs expecting name value pairs with names matching bean properties to insert.
     */
    public void create(UUID id, Map<?, ?> mapValue, Object... nameValuePairs) {
        // All four arguments are required; an empty pair list is refused even though the map and
        // id alone would form a row.
        if(id == null || mapValue == null || nameValuePairs == null || nameValuePairs.length == 0) {
            throw new IllegalStateException("Missing create arguments in repository.create(..);");
        }

        // deletedAt is appended as an extra column with value 0, so every created row starts live.
        String[] columnNames = extractColumnNames(nameValuePairs, "deletedAt");
        Object[] columnValues = extractColumnValues(nameValuePairs, 0);

        // The setter emits one batch row per map entry, each repeating the same bean column values
        // and id.
        BatchPreparedStatementSetter parameters = buildValueSetter(columnValues, mapValue, id);

        StringBuilder sql = new StringBuilder("INSERT INTO `")
                .append(tableName)
                .append("` (");

        for(String columnName : columnNames) {
            sql.append(columnName).append(", ");
        }

        sql.append(mapKeyColumnName).append(", ");
        sql.append(mapValueColumnName).append(", ");
        sql.append(idColumnName).append(") VALUES (");
        // One placeholder per bean column, followed by three for key, value and id, matching the
        // order in which buildValueSetter fills them.
        for(int i = 0; i < columnValues.length; i++) {
            sql.append("?, ");
        }
        sql.append("?, ?, ?);");

        log.trace("create: sql='{}'", sql.toString());

        // A single batched insert; an empty map still produces one row because the setter reports
        // a batch size of 1 and sets key and value to null.
        jdbcTemplate.getJdbcTemplate().batchUpdate(sql.toString(), parameters);
    }

    /**
     * This method will prepare an sql statement that updates by id.
     */
    @Transactional
    public <K,V> void update(@NotNull UUID id, Map<K,V> mapValue, UUID updatedBy, Object... nameValuePairs) {
        if(id == null) {
            throw new IllegalStateException("Invalid null id specified in repository.update(..);");
        }

        // Nothing to change when neither the map nor any bean field is given.
        if(mapValue == null && nameValuePairs.length == 0) {
            return;
        }

        // A null map leaves entries untouched, while an empty map is refused, so a bean always
        // keeps at least one row.
        if(mapValue != null) {
            if(mapValue.isEmpty()) {
                throw new IllegalStateException("This repository does not support an empty map.");
            }

            // The current bean is loaded only to diff maps; an unknown or deleted id stops the
            // update before any row changes.
            BEAN existingBean = getById(id).orElseThrow(() -> new IllegalStateException("Can not update.  No such bean by that id: " + id));
            Map<K,V> existingMap = (Map<K,V>)getMap.apply(existingBean);

            /*
             * The  MapDifference<K,V> below is a guava class that has the following methods:
             * entriesInCommon(), and entriesDiffering(), entriesOnlyOnLeft(), entriesOnlyOnRight(), areEqual()
             *
             */
            // MapDifference is from Google Guava library
            MapDifference<K,V> difference = Maps.difference(existingMap, mapValue);

            // Changed keys are both deleted and re-created, e.g. old {a=1, b=2} and new {b=3, c=4}
            // give delete {a, b}, create {b, c}; keys with equal values are not touched.
            Set<K> keysToDelete = new HashSet<>(difference.entriesOnlyOnLeft().keySet());
            Set<K> updatedKeys = difference.entriesDiffering().keySet();

            keysToDelete.addAll(updatedKeys);

            // Keys only in the new map are inserted, together with the changed keys.
            Set<K> keysToCreate = new HashSet<>(difference.entriesOnlyOnRight().keySet());
            keysToCreate.addAll(updatedKeys);

            // Copies the new map and keeps only the keys to create, e.g. {b=3, c=4} above;
            // unchanged entries are left out so their rows are not rewritten.
            Map<K,V> addUpdateEntries = new HashMap<>(mapValue);
            addUpdateEntries.keySet().retainAll(keysToCreate);

            // Deletes and inserts for the map are done before the column update below, so the
            // column update also reaches the new rows.
            updateMapEntries(id, keysToDelete, addUpdateEntries, updatedBy);
        }

        if(nameValuePairs.length > 0) {
            // Pairs become a map, so a repeated name keeps its last value.
            Map<String, Object> setParameters = orderedPairsToMap(nameValuePairs);

            // remove unique/set/internal fields
            setParameters.remove(mapKeyColumnName);
            setParameters.remove(mapValueColumnName);
            setParameters.remove(idColumnName);
            setParameters.remove("createdBy");
            setParameters.remove("createdAt");
            setParameters.remove("updatedAt");
            setParameters.remove("deletedBy");
            setParameters.remove("deletedAt");

            // remove fields that are null
            setParameters.values().removeIf(Objects::isNull);

            // if all the fields are removed, don't do an update.
            if(!setParameters.isEmpty()) {
                // One UPDATE sets the remaining fields on every live entry row of the id, keeping
                // the bean columns identical across rows.
                ParameterizedSql sql = SqlUpdateBuilder.update(tableName).set(setParameters)
                        .where(FlatWhere.all(idColumnName, id, "deletedAt", 0))
                        .build();

                log.trace("update: sql='{}' with parameters {} for id {}", sql.getSql(), setParameters, id);

                jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());
            }
        }
    }

    /**
     * Map rows duplicate the bean columns, so new rows must copy them from an existing row; the
     * copy is read before any delete.
     */
    private void updateMapEntries(UUID id, Set<?> mapKeysToDelete, Map<?,?> mapEntriesToAdd, UUID updatedBy){
        Object[] beanPropertyPairs = null;

        // Bean columns are needed only when rows will be inserted; a pure removal skips the read.
        if(!mapEntriesToAdd.isEmpty()) {
            Set<String> beanPropertyNames = new HashSet<>(columnNames);
            beanPropertyNames.remove(mapKeyColumnName);
            beanPropertyNames.remove(mapValueColumnName);
            beanPropertyNames.remove(idColumnName);
            beanPropertyNames.remove("createdBy");
            beanPropertyNames.remove("createdAt");
            beanPropertyNames.remove("updatedAt");
            beanPropertyNames.remove("deletedBy");
            beanPropertyNames.remove("deletedAt");

            // Selects the bean columns minus key, value, id and bookkeeping fields from any one
            // live row; all live rows of an id hold the same bean values.
            ParameterizedSql beanPropertiesSql = SqlSelectBuilder.select(beanPropertyNames)
                    .from(tableName)
                    .where(FlatWhere.all(idColumnName, id, "deletedAt", 0))
                    .limit(1)
                    .build();

            log.trace("updateMapEntries.get-existing-bean-properties: sql='{}'", beanPropertiesSql.getSql());

            // queryForMap requires exactly one row; LIMIT 1 bounds it above, and the read precedes
            // the delete so a row still exists even when every key is being replaced.
            Map<String, Object> beanProperties =
                    jdbcTemplate.queryForMap(beanPropertiesSql.getSql(), beanPropertiesSql.getNamedParameters());

            // Flattens the column map into name, value, name, value… so addMapEntries can reuse
            // the pair helpers shared with create.
            beanPropertyPairs = new Object[beanProperties.size() * 2];
            Iterator<Map.Entry<String, Object>> iterator = beanProperties.entrySet().iterator();
            for(int i = 0; iterator.hasNext();) {
                Map.Entry<String, Object> entry = iterator.next();
                beanPropertyPairs[i] = entry.getKey();
                beanPropertyPairs[i + 1] = entry.getValue();

                i += 2;
            }
        }

        // Soft deletes the old versions of changed keys before their replacements are inserted, so
        // only one live row per key remains.
        if(!mapKeysToDelete.isEmpty()) {
            removeMapEntries(id, mapKeysToDelete, updatedBy);
        }

        // Non-null only when there were entries to add and the bean columns were read.
        if(beanPropertyPairs != null) {
            addMapEntries(id, beanPropertyPairs, mapEntriesToAdd, updatedBy);
        }
    }

    /**
     * Inserts one row per new entry with the copied bean columns; the updating user is written as
     * createdBy and deletedAt starts at 0.
     */
    private void addMapEntries(UUID id, Object[] beanPropertyPairs, Map<?,?> mapValue, UUID createdBy){
        // createdAt and updatedAt are not among the columns named here, so the insert does not set
        // them.
        String[] columnNames = extractColumnNames(beanPropertyPairs, "createdBy", "deletedAt");
        Object[] columnValues = extractColumnValues(beanPropertyPairs, createdBy, 0);

        // The column values already went through typeCheck, and the setter converts each key,
        // value and the id.
        BatchPreparedStatementSetter parameters = buildValueSetter(columnValues, mapValue, id);

        StringBuilder sql = new StringBuilder("INSERT INTO `")
                .append(tableName)
                .append("` (");

        for(String columnName : columnNames) {
            sql.append(columnName).append(", ");
        }

        sql.append(mapKeyColumnName).append(", ");
        sql.append(mapValueColumnName).append(", ");
        sql.append(idColumnName).append(") VALUES (");
        for(int i = 0; i < columnValues.length; i++) {
            sql.append("?, ");
        }
        sql.append("?, ?, ?);");

        log.trace("addMapEntries.insert-bean-map-entries: sql='{}' values={}", sql.toString(), mapValue);

        // One batched insert covering every entry in mapValue.
        jdbcTemplate.getJdbcTemplate().batchUpdate(sql.toString(), parameters);
    }

    /**
     * Note: If mapKeysToDelete is null, all map entries for the given id are marked as deleted; an empty set
     * marks nothing.
     */
    private void removeMapEntries(UUID id, Set<?> mapKeysToDelete, UUID deletedBy){
        if(mapKeysToDelete != null && mapKeysToDelete.isEmpty()) {
            return;
        }

        // deletedAt is set to the current epoch milliseconds; any non-zero value hides the row
        // from every query here, which all filter on deletedAt = 0.
        Map<String,Object> update = Map.of("deletedBy", deletedBy, "deletedAt", Instant.now().toEpochMilli());

        // Only live rows of the id with the given keys are stamped; rows already deleted keep
        // their original deletion values.
        ParameterizedSql sql = SqlUpdateBuilder.update(tableName).set(update)
                .where(FlatWhere.all(idColumnName, id, mapKeyColumnName, mapKeysToDelete, "deletedAt", 0))
                .build();

        log.trace("removeMapEntries: sql='{}' for {} map key values: {}", sql.getSql(), mapKeyColumnName, mapKeysToDelete);

        jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());
    }

    /**
     * This marks all map entries as deleted and is available to external callers.
     */
    public void markAsDeleted(@NotNull UUID id, @NotNull UUID deletedBy) {
        if(id == null) {
            throw new IllegalStateException("Invalid null id specified in repository.markAsDeleted(..);");
        }

        if(deletedBy == null) {
            throw new IllegalStateException("Invalid null deletedBy specified in repository.markAsDeleted(..);");
        }

        // A null key set asks removeMapEntries to stamp every live row of the id.
        removeMapEntries(id, null, deletedBy);
    }

    /**
     * Converts name/value varargs into a map; an odd count is rejected before any lookup.
     */
    private Map<String, Object> orderedPairsToMap(@NotNull Object[] pairs) {
        if(pairs.length % 2 != 0) {
            throw new IllegalStateException("invalid arguments; expected key and value pairs but found an odd number of arguments.");
        }

        Map<String, Object> mappedPairs = new HashMap<>();
        for(int i = 0; i < pairs.length; i+=2) {
            // Names go through toString, so enum constants can serve as column names; a null name
            // throws when toString is called on it.
            mappedPairs.put(pairs[i].toString(), pairs[i + 1]);
        }

        return mappedPairs;
    }

    /**
     * Takes the names at the even indices of the pairs, then the extra names in the order given.
     */
    private String[] extractColumnNames(@NotNull Object[] pairs, String... additionalNames) {
        if(pairs.length % 2 != 0) {
            throw new IllegalStateException("Expected column name and value pairs, but the argument length is odd.");
        }
        // Example: pairs ("name", x, "kind", k) plus "deletedAt" give ["name", "kind",
        // "deletedAt"].
        String[] columnNames = new String[(pairs.length / 2) + additionalNames.length];

        int i = 0;
        for(; i < (pairs.length / 2); i++) {
            columnNames[i] = pairs[i * 2].toString();
        }

        for(int j = 0; j < additionalNames.length; j++) {
            columnNames[i++] = additionalNames[j];
        }

        return columnNames;
    }

    /**
     * Mirrors extractColumnNames index for index, so each value lines up with its column in the
     * INSERT.
     */
    private Object[] extractColumnValues(@NotNull Object[] pairs, Object...additionalValues) {
        if(pairs.length % 2 != 0) {
            throw new IllegalStateException("Expected column name and value pairs, but the argument length is odd.");
        }
        Object[] columnValues = new Object[(pairs.length / 2) + additionalValues.length];

        int i = 0;
        for(; i < (pairs.length / 2); i++) {
            // Values sit at the odd indices; each is converted to a JDBC-ready form as it is
            // copied.
            columnValues[i] = typeCheck(pairs[(i * 2) + 1]);
        }

        for(int j = 0; j < additionalValues.length; j++) {
            columnValues[i++] = typeCheck(additionalValues[j]);
        }

        return columnValues;
    }

    /**
     * Builds the parameter binder for the INSERT statements: bean values first, then key, value,
     * and id last, matching the SQL column order.
     */
    private <K,V> BatchPreparedStatementSetter buildValueSetter(
            @NotNull Object[] nonIdCreateOrUpdateValues,
            @Nullable Map<K,V> mapData,
            @NotNull UUID id) {
        return new BatchPreparedStatementSetter() {
            // The iterator is created once and advanced on each setValues call, ignoring
            // batchNumber, so the setter fits only one batchUpdate that calls it once per row in
            // order.
            Iterator<Map.Entry<K,V>> entries = mapData != null ?
                    mapData.entrySet().iterator() : null;

            @Override
            public void setValues(PreparedStatement ps, int batchNumber) throws SQLException {
                // JDBC parameter indexes start at 1, hence the 1 + offset on every set call.
                int parameterIndex = 0;
                for (; parameterIndex < nonIdCreateOrUpdateValues.length; parameterIndex++) {
                    ps.setObject(1 + parameterIndex, nonIdCreateOrUpdateValues[parameterIndex]);
                }

                if(entries != null) {
                    // An exhausted or empty map yields null key and value, which is what the
                    // single row of an empty-map create receives.
                    Map.Entry<K, V> mapEntry = entries.hasNext() ? entries.next() : null;
                    K key = mapEntry == null ? null : mapEntry.getKey();
                    V value = mapEntry == null ? null : mapEntry.getValue();

                    ps.setObject(1 + parameterIndex++, typeCheck(key));
                    ps.setObject(1 + parameterIndex++, typeCheck(value));
                }

                // The id is always the last parameter and is written as the 16-byte form produced
                // by UuidToBytesConverter.
                ps.setBytes(1 + parameterIndex++, ID_BYTES_CONVERTER.convert(id));
            }

            @Override
            public int getBatchSize() {
                // One row per map entry; with no entries the batch still has one row.
                return (mapData == null || mapData.isEmpty()) ? 1 : mapData.size();
            }
        };
    }

    /**
     * Wraps a list extractor so that the query's first row is read as the total count and the
     * remaining rows as page content.
     */
    private <T> ResultSetExtractor<Page<T>> extractPage(ResultSetExtractor<List<T>> baseExtractor,
                                                        Pageable pageable,
                                                        LongSupplier countAllSupplier) {
        return resultSet -> {
            // The cursor stays on the count row after this next(); the wrapped extractor's own
            // next() calls then start at the row after it.
            if(resultSet.next()) {
                // Only the meta row carries a non-null TOTAL COUNT, and it is the row read here.
                long totalCount =  resultSet.getLong("TOTAL COUNT");

                // do not reset here, needs to be current result set.
                List<T> results = baseExtractor.extractData(resultSet);

                return new PageImpl<>(results, pageable, totalCount);
            }

            // With no rows at all and no offset the total is taken as zero; with an offset a
            // separate count supplies the total.
            if(pageable.isUnpaged() || pageable.getOffset() == 0) {
                // original query was empty count of results is 0.
                return Page.empty();
            } else {
                // a new query for count is necessary, the original query was empty because the offset was too big.
                return new PageImpl<>(List.of(), pageable, countAllSupplier.getAsLong());
            }
        };
    }

    /**
     * Converts values to JDBC-friendly forms in this order: UUID to bytes, enum to its name,
     * Instant to Timestamp, Semver and JsonNode to strings; anything else, including null, passes
     * through.
     */
    private static final Object typeCheck(Object value) {
        if (value instanceof UUID uuid) {
            return ID_BYTES_CONVERTER.convert(uuid);
        }

        if (value instanceof Enum<?> enumerator) {
            return enumerator.name();
        }

        if (value instanceof Instant instant) {
            return Timestamp.from(instant);
        }

        // Semver is matched by class name, so that library is not needed on the compile classpath.
        if(value != null && Objects.equals(value.getClass().getName(), "com.vdurmont.semver4j.Semver")) {
            return value.toString();
        }

        if(value instanceof JsonNode jsonNode){
            return jsonNode.toString();
        }

        return value;
    }

}
