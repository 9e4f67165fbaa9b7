/*
 * Generic JDBC repository that maps one table to a bean type and builds every statement through
 * the SQL builder classes, then runs it on a NamedParameterJdbcTemplate. Reads go through getBy or
 * the private lock-aware find, with a separate paged find that computes the page and the total
 * count in one query. Writes take alternating column-name/value arguments, turn them into a
 * parameter map and, for single-row changes, re-read the row by id afterwards. Bean ids come from
 * the getId function, which every by-id lookup, delete and update relies on. Inserts and updates
 * run inside the shared retry template; deletes do not.
 */
package io.taltenor.common.util.jdbc;

import io.taltenor.common.util.entity.EntityUtil;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.orm.SchemaMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.LogicalWhere;
import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.SqlDeleteBuilder;
import io.taltenor.common.util.jdbc.sql.SqlInsertBuilder;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.SqlUpdateBuilder;
import io.taltenor.common.util.jdbc.sql.SqlWithBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.lang.Nullable;
import org.springframework.retry.support.RetryTemplate;

/**
 * Repository for one table whose rows map to BEAN and whose id column holds ID values; table, id
 * column and select list all come from the SchemaMetadata passed at construction.
 */
@Slf4j
public class CommonBeanRepository<BEAN, ID> {

    /**
     * Holds a space, so it is written back-quoted in resultNumberSort and double-quoted in the
     * ROW_NUMBER alias.
     */
    private static final String RESULT_NUMBER_COLUMN_NAME = "RESULT NUMBER";

    /**
     * One instance shared by every repository until setSqlRetryTemplate replaces it on a given
     * repository.
     */
    private static final RetryTemplate DEFAULT_RETRY_TEMPLATE
            = RepositoryUtil.sqlRetryTemplate(1, Duration.ofMillis(0));

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final RowMapper<BEAN> rowMapper;
    private final SchemaMetadata<BEAN> schemaMetadata;
    /**
     * Reads a bean's id for by-id lookups, deletes and updates; the OrmMetadata constructor
     * replaces this default, the SchemaMetadata constructor keeps it.
     */
    private Function<BEAN, ID> getId = EntityUtil::getId;
    /**
     * Ascending by id column; appended after any caller sort so paged results have a stable order
     * across pages.
     */
    private final Sort idSort;
    /**
     * Orders the outer paged query by the generated row number so the page keeps the inner sort
     * order.
     */
    private final Sort resultNumberSort;

    private RetryTemplate sqlRetryTemplate;

    /**
     * Derives both the ORM metadata and the row mapper from the bean class by reflection, so
     * reflection failures surface as the declared checked exceptions.
     */
    public CommonBeanRepository(final DataSource dataSource,
                                final Class<BEAN> type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        this(dataSource, OrmMetadata.fromConstructor(type), BeanConstructorRowMapper.from(type));
    }

    public CommonBeanRepository(final DataSource dataSource,
                                final OrmMetadata<BEAN> ormMetadata,
                                final RowMapper<BEAN> rowMapper) {
        this(dataSource, SchemaMetadata.from(ormMetadata), rowMapper);
        // Set after the delegated constructor so the ORM metadata's id reader overrides the
        // EntityUtil default.
        getId = ormMetadata::getId;
    }

    public CommonBeanRepository(final DataSource dataSource,
                                final SchemaMetadata<BEAN> schemaMetadata,
                                final RowMapper<BEAN> rowMapper) {
        jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.rowMapper = rowMapper;
        this.schemaMetadata = schemaMetadata;
        idSort = Sort.by(Sort.Direction.ASC, schemaMetadata.getIdColumn());
        resultNumberSort = Sort.by(Sort.Direction.ASC, "`%s`".formatted(RESULT_NUMBER_COLUMN_NAME));
        sqlRetryTemplate = DEFAULT_RETRY_TEMPLATE;
    }

    /**
     * Keeps select-list entries whose key and value are the same reference, returning just the
     * column names to select without an alias.
     */
    private static <T> Set<String> getUnaliasedSelects(final SchemaMetadata<T> schemaMetadata) {
        return schemaMetadata.getSelectList().entrySet().stream()
                .filter(e -> e.getKey() == e.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Complement of getUnaliasedSelects: entries whose key and value are different references,
     * kept as column-to-alias pairs.
     */
    private static <T> Map<String, String> getAliasedSelects(final SchemaMetadata<T> schemaMetadata) {
        return schemaMetadata.getSelectList().entrySet().stream()
                .filter(e -> e.getKey() != e.getValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Applies only to this instance; null is rejected so the execute calls never dereference a
     * missing template.
     */
    public void setSqlRetryTemplate(final RetryTemplate sqlRetryTemplate) {
        if (null == sqlRetryTemplate) {
            throw new IllegalArgumentException("sqlRetryTemplate cannot be null");
        }
        this.sqlRetryTemplate = sqlRetryTemplate;
    }

    /**
     * Looks up by id-column equality; the null check runs first so a missing id cannot widen the
     * query.
     */
    public Optional<BEAN> getById(@NotNull final ID id) {
        if (id == null) {
            throw new IllegalStateException("null id not allowed; would result in all rows.");
        }
        return getBy(FlatWhere.column(schemaMetadata.getIdColumn(), id));
    }

    /**
     * Same as the three-argument form with no extra filter.
     */
    public <A> Map<ID, Optional<A>> getFieldByIds(final Iterable<ID> ids, final Function<BEAN, A> accessor) {
        return this.getFieldByIds(ids, null, accessor);
    }

    /**
     * Every requested id is seeded with Optional.empty, and only ids found in the table are
     * overwritten, so the map has one key per distinct id; an accessor result of null also stays
     * empty.
     */
    public <A> Map<ID, Optional<A>> getFieldByIds(final Iterable<ID> ids, final WhereClause whereClause, final Function<BEAN, A> accessor) {
        //we'll return Optional.empty() for any id in the id list that isn't found
        if (ids == null) {
            return Map.of();
        }
        // Keyed by id, so duplicate ids in the input collapse to one entry.
        final Map<ID, Optional<A>> results = new HashMap<>();
        final Iterator<ID> idIterator = ids.iterator();
        //we allow up to 200 ids per in clause criteria
        final int batchSize = 200;
        final ArrayList<ID> idBatch = new ArrayList<>(batchSize);
        // Ids are queried in IN batches of at most 200, e.g. 450 ids give queries of 200, 200 and
        // 50.
        while (idIterator.hasNext()) {
            for(int i=0; i < batchSize && idIterator.hasNext(); ++i) {
                final ID id = idIterator.next();
                idBatch.add(id);
                results.put(id, Optional.empty());
            }
            // The optional where clause is combined with the id batch; beans are keyed by getId,
            // so it must return values equal to the requested ids.
            find(FlatWhere.all(schemaMetadata.getIdColumn(), idBatch, "optionalFilter", whereClause))
                    .forEach(bean -> results.put(getId.apply(bean), Optional.ofNullable(accessor.apply(bean))));
            // Cleared only when another batch follows, since the list is reused for the next IN
            // clause.
            if (idIterator.hasNext()) {
                idBatch.clear();
            }
        }
        return results;
    }


    /**
     * Selects the mapped columns with the caller's filter and lets RepositoryUtil.oneOrEmpty
     * reduce the row list to an Optional.
     */
    public Optional<BEAN> getBy(@NotNull final WhereClause whereClause) {
        if (whereClause == null) {
            throw new IllegalStateException("null whereClause not allowed.");
        }
        final ParameterizedSql sql = SqlSelectBuilder.select(getUnaliasedSelects(schemaMetadata), getAliasedSelects(schemaMetadata))
                .from(schemaMetadata.getTableName())
                .where(whereClause)
                .build();
        log.trace("getBy: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
        return RepositoryUtil.oneOrEmpty(jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), rowMapper));
    }

    /**
     * Passes a null where clause through to find, which builds the select without a filter.
     */
    public Set<BEAN> getAll() {
        return find(null);
    }

    public Page<BEAN> getAll(@Nullable final Pageable pageable) {
        return find(null, pageable);
    }

    /**
     * Delegates with a null filter, counting over the whole table.
     */
    public long count() {
        return count(null);
    }

    public long count(@Nullable final WhereClause whereClause) {
        final ParameterizedSql sql = SqlSelectBuilder.selectCount()
                .from(schemaMetadata.getTableName())
                .where(whereClause)
                .build();
        log.trace("count: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
        // count(*) returns one row, so queryForObject yields a single Long.
        return jdbcTemplate.queryForObject(sql.getSql(), sql.getNamedParameters(), Long.class);
    }

    /**
     * Plain read without row locks; results are a HashSet, so order is lost and beans equal by
     * equals collapse.
     */
    public Set<BEAN> find(@Nullable final WhereClause whereClause) {
        return find(whereClause, SelectForLocks.NONE);
    }

    /**
     * Each constant maps to one locking clause of the select builder in find.
     */
    private enum SelectForLocks {NONE, SHARE, SHARE_NOWAIT, UPDATE, UPDATE_NOWAIT, SHARE_SKIP_LOCKED, UPDATE_SKIP_LOCKED}

    public Set<BEAN> selectForShare(final WhereClause whereClause) {
        return find(whereClause, SelectForLocks.SHARE);
    }

    public Set<BEAN> trySelectForShare(final WhereClause whereClause) {
        return find(whereClause, SelectForLocks.SHARE_NOWAIT);
    }

    public Set<BEAN> selectForUpdate(final WhereClause whereClause) {
        return find(whereClause, SelectForLocks.UPDATE);
    }

    public Set<BEAN> trySelectForUpdate(final WhereClause whereClause) {
        return find(whereClause, SelectForLocks.UPDATE_NOWAIT);
    }

    public Set<BEAN> selectForShareSkipLocked(final WhereClause whereClause) {
        return find(whereClause, SelectForLocks.SHARE_SKIP_LOCKED);
    }

    public Set<BEAN> selectForUpdateSkipLocked(final WhereClause whereClause) {
        return find(whereClause, SelectForLocks.UPDATE_SKIP_LOCKED);
    }

    /**
     * Shared by find and the selectFor/trySelectFor variants; a null lock means no locking clause.
     */
    private Set<BEAN> find(@Nullable final WhereClause whereClause, @Nullable SelectForLocks lock) {
        if (lock == null) {
            lock = SelectForLocks.NONE;
        }

        final SqlSelectBuilder.SortBy baseSql = SqlSelectBuilder.select(getUnaliasedSelects(schemaMetadata), getAliasedSelects(schemaMetadata))
                .from(schemaMetadata.getTableName())
                .where(whereClause);
        ParameterizedSql sql;
        // Each lock constant picks the matching builder call before build; every constant has a
        // case, so the default branch is reached only if the enum changes without this switch.
        switch (lock) {
            case NONE -> sql = baseSql.build();
            case UPDATE -> sql = baseSql.forUpdate().build();
            case SHARE -> sql = baseSql.forShare().build();
            case UPDATE_NOWAIT -> sql = baseSql.forUpdateNoWait().build();
            case SHARE_NOWAIT -> sql = baseSql.forShareNoWait().build();
            case UPDATE_SKIP_LOCKED -> sql = baseSql.forUpdateSkipLocked().build();
            case SHARE_SKIP_LOCKED -> sql = baseSql.forShareSkipLocked().build();
            default -> throw new IncompatibleClassChangeError();
        }
        log.trace("find: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());

        // A ResultSetExtractor is used so rows land directly in a HashSet; rowNum is incremented
        // first, so the first row is mapped with 1.
        return jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), resultSet -> {
            final Set<BEAN> results = new HashSet<>();
            int rowNum = 0;
            while (resultSet.next()) {
                ++rowNum;
                results.add(rowMapper.mapRow(resultSet, rowNum));
            }
            return results;
        });
    }//end find (set form of find)

    /**
     * Returns rows ordered by the caller's sort with the id as tiebreaker, or by id alone when no
     * sort is given.
     */
    public Page<BEAN> find(@Nullable final WhereClause whereClause, @Nullable final Pageable pagination) {
        // A paged request of size zero skips fetching rows and only runs count for the page total.
        if (pagination != null && pagination.isPaged() && pagination.getPageSize() == 0) {
            //notice that here we're processing a pageable that effectively requests no actual results; so return empty page w/ count
            return new PageImpl<>(List.of(), pagination, count(whereClause));
        }
        // A null pagination is treated as unpaged.
        final Pageable pageable = (pagination != null && !pagination.isUnpaged() ? pagination : Pageable.unpaged());
        // The id sort is always appended last, e.g. a sort by name becomes name ASC then id ASC,
        // so equal names keep a fixed order between pages.
        final Sort sort = (pagination != null && !pagination.getSortOr(Sort.unsorted()).isUnsorted() ? pagination.getSort().and(idSort) : idSort);

        // Without paging, all matching rows come back in one list and the total equals its size.
        if (pageable.isUnpaged()) { //construct a query best suited for no page information
            final ParameterizedSql sql = SqlSelectBuilder.select(getUnaliasedSelects(schemaMetadata), getAliasedSelects(schemaMetadata))
                    .from(schemaMetadata.getTableName())
                    .where(whereClause)
                    .sortBy(sort)
                    .build();
            log.trace("find: sql='{}' with parameters={} and sort={}", sql.getSql(), sql.getNamedParameters(), sort);
            final List<BEAN> beans = jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), rowMapper);
            //wrap the full result list in a page
            return mimicEmptyPage(beans, pageable, beans.size());
        }

        //at this point we know we want a subset of our results along with a total count; `row_number() over` generates a "RESULT NUMBER" as our ordering key
        final Set<String> columnsWithResultNumber = new HashSet<>(getUnaliasedSelects(schemaMetadata)); //copy the unaliased columns so we can append a row number function
        // The window ordering comes from toSql, which drops sort properties that fail its
        // identifier check.
        columnsWithResultNumber.add("ROW_NUMBER() over (%s) as \"%s\"".formatted(toSql(sort), RESULT_NUMBER_COLUMN_NAME));
        // Builds WITH results (the page, limited and offset) and meta (the total count), then
        // left-joins results onto meta on true; meta has exactly one row, so the query returns at
        // least one row even when the page is empty.
        final ParameterizedSql sql = SqlWithBuilder.with("results").as(
                        SqlSelectBuilder.select(columnsWithResultNumber, getAliasedSelects(schemaMetadata))
                                .from(schemaMetadata.getTableName())
                                .where(whereClause)
                                .sortBy(sort)
                                .limit(pageable.getPageSize())
                                .offset(pageable.getOffset())).with("meta").as(
                        SqlSelectBuilder.select("count(*) as \"TOTAL COUNT\"")
                                .from(schemaMetadata.getTableName())
                                .where(whereClause))
                .execute(SqlSelectBuilder.select("*")
                        .from("meta")
                        .leftJoin("results", SqlSelectBuilder.on(LogicalWhere.TRUE()))
                        .sortBy(resultNumberSort))
                .build();
        log.trace("find: sql='{}' with parameters={}, sort={}, and pageable={}", sql.getSql(), sql.getNamedParameters(), sort, pageable);
        // Each joined row carries both TOTAL COUNT and the bean columns, so the first row gives
        // the total and all rows are mapped.
        return jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), resultSet -> {
            //we have to manual 'page' so will have to do everything:
            // 1) get the meta for count
            //2) get the selected beans
            resultSet.next();
            final long totalCount = resultSet.getLong("TOTAL COUNT");
            // Rows expected on this page, e.g. total 45, size 20, offset 40 gives min(5, 20) = 5;
            // offset 60 gives -15, meaning past the end.
            final int resultCount = (int) Math.min(totalCount - pageable.getOffset(), pageable.getPageSize());
            // Past-the-end or empty results have a meta row with no bean columns, so no mapping is
            // attempted.
            if (resultCount <= 0) {
                return mimicEmptyPage(List.of(), pageable, totalCount);
            }
            final List<BEAN> pageBeans = new ArrayList<>(resultCount);
            int rowNum = 1; //RowMapper.mapRow row numbers are 1 based
            // do-while because the cursor is already on the first row after the count was read.
            do {
                pageBeans.add(rowMapper.mapRow(resultSet, rowNum++));
            } while(resultSet.next());
            return new PageImpl<>(pageBeans, pageable, totalCount);
        });
    }

    /**
     * An empty first page or empty unpaged result becomes Page.empty(), which carries no pageable;
     * later empty pages keep their pageable and total.
     */
    private Page<BEAN> mimicEmptyPage(final List<BEAN> content, final Pageable pageable, final long total) {
        if (content.isEmpty() && (pageable.isUnpaged() || pageable.getOffset() == 0)) {
            return Page.empty();
        }
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * Returns an ORDER BY clause for the window function, or an empty string when the sort is
     * unsorted or no property passes the identifier check.
     */
    private String toSql(@NotNull final Sort sort) {
        if (sort.isUnsorted()) {
            return "";
        }
        //the sort is interpolated into the nested query, so only plain or back-quoted identifiers are let through
        final StringBuilder sql = new StringBuilder(256);
        sql.append("ORDER BY ");
        sort.forEach(order -> {
            //accept only alphanumeric identifiers, optionally wrapped in back ticks
            if (order.getProperty().matches("`[ a-zA-Z0-9$_]+`|[a-zA-Z0-9$_]+")) {
                sql.append(order.getProperty()).append(' ').append(order.isAscending() ? "ASC" : "DESC").append(", ");
            }
        });
        // Nothing was appended, so an empty string is returned instead of a bare ORDER BY.
        if (sql.length() == "ORDER BY ".length()) {
            return "";
        }
        // Overwrites the trailing comma, e.g. "ORDER BY name DESC, id ASC, " becomes "ORDER BY
        // name DESC, id ASC  ".
        sql.setCharAt(sql.length() - 2, ' ');
        return sql.toString();
    }

    /**
     * Arguments alternate column name then value; the id column must be among them because the new
     * row is re-read by that id.
     */
    public BEAN create(Object... nameValuePairs) {
        if(nameValuePairs == null || nameValuePairs.length == 0) {
            throw new IllegalStateException("Missing create arguments.");
        }
        final Map<String, Object> namedParameters = orderedPairsToMap(nameValuePairs);
        // Unchecked cast; the value is used only for the re-read through getById.
        final ID id = (ID)namedParameters.get(schemaMetadata.getIdColumn());
        if (id == null) {
            throw new IllegalStateException("Missing id property.");
        }
        final ParameterizedSql sql = SqlInsertBuilder.insertInto(schemaMetadata.getTableName())
                .values(namedParameters)
                .build();
        log.trace("create: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
        // The insert and the re-read run inside the same retry callback, so a retry repeats both;
        // RepositoryUtil.getAfterUpdate receives the update count, the lookup and the id.
        return sqlRetryTemplate.execute(context -> RepositoryUtil.getAfterUpdate(jdbcTemplate.update(sql.getSql(), sql.getNamedParameters()), this::getById, () -> id));
    }

    /**
     * Updates only the row with this bean's id, then returns the row as re-read from the table.
     */
    public BEAN updateOne(@NotNull final BEAN bean, final Object... nameValuePairs) {
        if (bean == null) {
            throw new IllegalStateException("null bean not allowed; would result update of all rows.");
        }
        // With no pairs the passed bean is returned as is, without touching the database.
        if (nameValuePairs == null || nameValuePairs.length == 0) {
            return bean; //nothing to set
        }
        final Map<String, Object> setParameters = orderedPairsToMap(nameValuePairs);
        final ID id = getId.apply(bean);
        final ParameterizedSql sql = SqlUpdateBuilder.update(schemaMetadata.getTableName())
                .set(setParameters)
                .where(FlatWhere.column(schemaMetadata.getIdColumn(), id))
                .build();
        log.trace("updateOne: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
        // As in create, the update and the re-read by id share one retry callback.
        return sqlRetryTemplate.execute(context -> RepositoryUtil.getAfterUpdate(jdbcTemplate.update(sql.getSql(), sql.getNamedParameters()), this::getById, () -> id));
    }

    /**
     * Updates the bean's row only if it also matches the extra where clause; returns null when no
     * row matched.
     */
    public BEAN updateOneWhere(@NotNull final BEAN bean, @NotNull final WhereClause whereClause, final Object... nameValuePairs) {
        if (bean == null) {
            throw new IllegalStateException("null bean not allowed; would result update of all rows.");
        }
        if (whereClause == null) {
            throw new IllegalArgumentException("null where not allowed; use updateOne or a logical true where.");
        }
        if (nameValuePairs == null || nameValuePairs.length == 0) {
            return bean; //nothing to set
        }
        final Map<String, Object> setParameters = orderedPairsToMap(nameValuePairs);
        final ID id = getId.apply(bean);
        final ParameterizedSql sql = SqlUpdateBuilder.update(schemaMetadata.getTableName())
                .set(setParameters)
                .where(FlatWhere.all(schemaMetadata.getIdColumn(), id, null, whereClause))
                .build();
        log.trace("updateOneWhere: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
        // Only the update is retried here; the re-read below runs once, outside the retry
        // template.
        final int updateCount = sqlRetryTemplate.execute(context -> jdbcTemplate.update(sql.getSql(), sql.getNamedParameters()));
        // The statement has already run when this exception is thrown; any undo depends on the
        // caller's transaction.
        if (updateCount > 1) {
            log.warn("An attmept to update {} has resulted in an update count of {}.  Exactly one was expected.", bean, updateCount);
            throw new IllegalStateException("Too many rows updated!");
        } else if (updateCount == 0) {
            return null;
        }
        //updateCount was one!
        final BEAN result = getById(id).orElse(null);
        if (result == null) {
            //if id is modifiable, then we could get here; however, id should be not null so just throw illegal state exception
            throw new IllegalStateException("Failed to get " + bean + " which we just updated!");
        }
        return result;
    }

    /**
     * Returns the number of rows changed; a null clause is refused instead of updating every row.
     */
    public int updateMultiple(@NotNull final WhereClause where, final Object... nameValuePairs) {
        if (where == null) {
            throw new IllegalArgumentException("Update of ALL rows not allowed (where clause is null.)");
        }
        final Map<String, Object> setParameters = orderedPairsToMap(nameValuePairs);
        final ParameterizedSql sql = SqlUpdateBuilder.update(schemaMetadata.getTableName())
                .set(setParameters)
                .where(where)
                .build();
        log.trace("updateMultiple: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
        return sqlRetryTemplate.execute(context -> jdbcTemplate.update(sql.getSql(), sql.getNamedParameters()));
    }

    /**
     * Turns alternating key/value arguments into a map, e.g. ("name", "x", "age", 3) gives
     * {name=x, age=3}.
     */
    private Map<String, Object> orderedPairsToMap(@NotNull final Object[] pairs) {
        //confirm we've received key value PAIRS
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("invalid arguments; expected key and value pairs but found an odd number of arguments.");
        }
        //any object may be used as a key; it is converted to a string with `toString`
        final Map<String, Object> mappedPairs = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            mappedPairs.put(pairs[i].toString(), pairs[i + 1]);
        }
        return mappedPairs;
    }

    /**
     * Deletes by the bean's id and returns the delete count.
     */
    public int delete(@NotNull final BEAN bean) {
        if (bean == null) {
            throw new IllegalStateException("null bean not allowed; implies delete of all rows.");
        }
        return delete(FlatWhere.column(schemaMetadata.getIdColumn(), getId.apply(bean)));
    }

    public int delete(@NotNull final WhereClause whereClause) {
        if (whereClause == null) {
            throw new IllegalArgumentException("null whereClause not allowed; implies delete of all rows.");
        }
        final ParameterizedSql sql = SqlDeleteBuilder.deleteFrom(schemaMetadata.getTableName())
                .where(whereClause)
                .build();
        log.trace("delete where: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
        // Unlike inserts and updates, deletes are run once, without the retry template.
        return jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());
    }

    /**
     * Hands the underlying template to the caller for statements the builder methods do not cover.
     */
    public void doWithTemplate(Consumer<NamedParameterJdbcTemplate> templateConsumer) {
        templateConsumer.accept(jdbcTemplate);
    }

}
