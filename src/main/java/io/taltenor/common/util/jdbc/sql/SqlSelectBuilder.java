package io.taltenor.common.util.jdbc.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import lombok.Value;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Each step interface extends the next (From, Join, Where, Window, SortBy, Limit, Offset, For), so
 * steps can be skipped but not reordered. A single Builder instance backs every step.
 */
@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public class SqlSelectBuilder {

    private SqlSelectBuilder() {}

    /**
     * Begin select statement builder with a COUNT select expression.
     * <p>
     * Should not be used with a paged query; such queries have materialized count queries built from the data query.
     */
    public static From selectCount() {
        // Builder::new resolves to the one-argument constructor, which renders SELECT COUNT(*).
        return Builder::new;
    }

    /**
     * Begin select statement builder with an initial select expression.
     */
    public static From select(String columnName) {
        return table -> new Builder(table, Collections.singleton(columnName));
    }

    /**
     * Begin select statement builder with initial select expressions.
     */
    public static From select(String columnName, String... columnNames) {
        // Copied into a list so that select expressions follow the argument order.
        List<String> columnNameList = new ArrayList<>(columnNames.length + 1);
        columnNameList.add(columnName);
        for (String otherColumnName : columnNames) {
            columnNameList.add(otherColumnName);
        }
        return table -> new Builder(table, columnNameList);
    }

    /**
     * Begin select statement builder with initial select expressions.
     */
    public static From select(Collection<String> columnNames) {
        // The collection is stored as given, not copied, so changes made to it before rendering
        // appear in the SQL.
        return table -> new Builder(table, columnNames);
    }

    /**
     * Begin select statement builder with initial select expressions.
     * <p>
     * Note that select expressions will be in the order of: columnNames then asFunctions.
     *
     * @param columnNames           Column names or database functions/string.
     * @param columnFunctionAsNames Key = as name, Value = function/column name.
     */
    public static From select(Collection<String> columnNames, Map<String, String> columnFunctionAsNames) {
        // Each map entry renders as "value as key" after all plain columns, e.g. {"total":
        // "SUM(x)"} gives "SUM(x) as total".
        return table -> new Builder(table, columnNames, columnFunctionAsNames);
    }

    /**
     * Shorthand notation for creating <tt>left = right</tt> JOIN ON clauses (see {@link FlatWhere} for details).
     */
    public static On on(Object left, Object right) {
        return on(FlatWhere.column(Operators.toOperand(left, true), Operators.toOperand(right, true)));
    }

    public static On on(WhereClause onClause) {
        // A clause that is not InlineSql fails here with ClassCastException, not
        // IllegalArgumentException.
        return new OnClause((InlineSql) onClause);
    }

    public interface From {

        /**
         * Specify the FROM clause;
         * optionally build JOIN expressions or continue to WHERE clauses and expressions
         */
        Join from(String table);

    }

    public interface Join extends Where {

        /**
         * Build JOIN expressions; or continue to WHERE clauses and expressions
         * <tt>
         * (SELECT tbl.id FROM tbl <b>CROSS JOIN</b> (X) tbl2)
         * </tt>
         *
         * @param table Table expression.
         */
        Join crossjoin(String table);

        /**
         * Build JOIN expressions; or continue to WHERE clauses and expressions
         * <tt>
         * (SELECT tbl.id FROM tbl <b>JOIN</b> (X) tbl2)
         * </tt>
         *
         * @param table Table expression.
         */
        Join join(String table);

        /**
         * Build JOIN expressions; or continue to WHERE clauses and expressions
         * <tt>
         * (SELECT tbl.id FROM tbl <b>JOIN</b> (X) tbl2 <b>ON AND(EQ(tbl.id, tbl2.id))</b>)
         * </tt>
         * <p>
         * Requires an ON clause builder to be attached to this JOIN expression.
         *
         * @param table Table expression.
         * @param on    On clause expression.
         */
        Join join(String table, On on);

        /**
         * Build LEFT JOIN expressions; or continue to WHERE clauses and expressions
         * <tt>
         * (SELECT tbl.id FROM tbl <b>LEFT JOIN</b> (X) tbl2)
         * </tt>
         *
         * @param table Table expression.
         */
        Join leftJoin(String table);

        /**
         * Build LEFT JOIN expressions; or continue to WHERE clauses and expressions
         * <tt>
         * (SELECT tbl.id FROM tbl <b>LEFT JOIN</b> (X) tbl2 <b>ON AND(EQ(tbl.id, tbl2.id))</b>)
         * </tt>
         * <p>
         * Requires an ON clause builder to be attached to this JOIN expression.
         *
         * @param table Table expression.
         * @param on    On clause expression.
         */
        Join leftJoin(String table, On on);
    }

    public interface On extends WhereClause {}

    public interface Where extends Window {

        /**
         * Build WHERE clauses and expressions; or continue to WINDOW and SORT BY expressions
         * <tt>
         * (SELECT tbl.id FROM tbl JOIN tbl2 ON AND(EQ(tbl.id, tbl2.id)) <b>WHERE AND(GT(tbl.stuff, 0), LT(tbl2.things, 1))</b>)
         * </tt>
         *
         * @param whereClause Where expression.
         */
        Window where(WhereClause whereClause);

    }

    public interface Window extends SortBy {

        /**
         * Build WINDOW expressions; or continue to SORT BY and LIMIT expressions
         * <tt>
         * (SELECT row, SUM() OVER ('yWindow') FROM tableY <b>WINDOW 'yWindow' AS (PARTITION BY row) ...)</b>
         * </tt>
         *
         * @param name       Name of the window.
         * @param definition Definition of the window aggregation.
         */
        SortBy withWindow(String name, String definition);

    }

    public interface SortBy extends Limit {

        /**
         * Specify an optional SORT BY expression and produce a paged SELECT statement.
         * The SELECT expression will be built with the passed SORT BY and LIMIT expressions.
         *
         * @param pageable A pagination definition, with sorts, page size, and page number.
         */
        PagedSelect paginateBy(Pageable pageable);

        /**
         * Build SORT BY expression; and continue to LIMIT and OFFSET, FOR and produce select statement.
         * <tt>
         * (SELECT row, SUM() OVER ('yWindow') FROM tableY WINDOW 'yWindow' AS (PARTITION BY row) <b>ORDER BY tbl.id ASC</b> ...)
         * </tt>
         *
         * @param sort Expression incorporating column name/function and direction.
         */
        Limit sortBy(Sort sort);

    }

    public interface Limit extends Offset {

        /**
         * Build LIMIT expression; and continue to OFFSET, FOR and produce select statement.
         * <tt>
         * (SELECT row, SUM() OVER ('yWindow') FROM tableY WINDOW 'yWindow' AS (PARTITION BY row) ORDER BY tbl.id ASC <b>LIMIT 25</b> ...)
         * </tt>
         *
         * @param limit Size limit as int.
         */
        Offset limit(int limit);

    }

    public interface Offset extends For {

        /**
         * Build OFFSET expression; and continue to FOR and produce select statement.
         * <tt>
         * (SELECT row, SUM() OVER ('yWindow') FROM tableY WINDOW 'yWindow' AS (PARTITION BY row) ORDER BY tbl.id ASC LIMIT 25 <b>OFFSET 10</b> ...)
         * </tt>
         *
         * @param offset Offset as long.
         */
        For offset(long offset);

    }

    public interface For extends ParameterizedSqlBuilder.Select {

        /**
         * Produce select statement with FOR SHARE clause.
         * <tt>
         * (SELECT tbl.id FROM tbl ... FOR <b>SHARE</b>)
         * </tt>
         */
        ParameterizedSqlBuilder forShare();

        /**
         * Produce select statement with FOR SHARE and NOWAIT clause.
         * <tt>
         * (SELECT tbl.id FROM tbl ... FOR <b>SHARE NOWAIT</b>)
         * </tt>
         */
        ParameterizedSqlBuilder forShareNoWait();

        /**
         * Produce select statement with FOR UPDATE clause.
         * <tt>
         * (SELECT tbl.id FROM tbl ... FOR <b>UPDATE</b>)
         * </tt>
         */
        ParameterizedSqlBuilder forUpdate();

        /**
         * Produce select statement with FOR UPDATE and NOWAIT clause.
         * <tt>
         * (SELECT tbl.id FROM tbl ... FOR <b>UPDATE NOWAIT</b>)
         * </tt>
         */
        ParameterizedSqlBuilder forUpdateNoWait();

        /**
         * Produce select statement with FOR SHARE and SKIP LOCKED clause.
         * <tt>
         * (SELECT tbl.id FROM tbl ... FOR <b>SHARE SKIP LOCKED</b>)
         * </tt>
         */
        ParameterizedSqlBuilder forShareSkipLocked();

        /**
         * Produce select statement with FOR UPDATE and SKIP LOCKED clause.
         * <tt>
         * (SELECT tbl.id FROM tbl ... FOR <b>UPDATE SKIP LOCKED</b>)
         * </tt>
         */
        ParameterizedSqlBuilder forUpdateSkipLocked();

    }

    @Value
    private static class OnClause implements On, InlineSql {
        InlineSql whereClause;

        @Override
        public void toSql(StringBuilder sqlOut, String parent, AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink) {
            whereClause.toSql(sqlOut, parent, paramSeq, keyedParamSink);
        }

    }

    // Wraps the Builder so the data query and the count query are rendered from the same state.
    private static class PagedBuilder implements InlineSql.Paged, ParameterizedSqlBuilder.PagedSelect {

        private final Builder builder;

        private PagedBuilder(Builder builder) {
            this.builder = builder;
        }

        @Override
        public ParameterizedSql.Paged build() {
            return new ParameterizedSql.Paged(this);
        }

        @Override
        public void toSql(StringBuilder sqlOut, String keyPrefix, AtomicInteger paramSeq, BiConsumer<String, Object> namedParamSink) {
            builder.toSql(sqlOut, keyPrefix, paramSeq, namedParamSink);
        }

        @Override
        public void toCountSql(StringBuilder sqlOut, String keyPrefix, AtomicInteger paramSeq, BiConsumer<String, Object> namedParamSink) {
            // The count query uses the table, its joins and the WHERE clause. Windows, sort,
            // limit, offset and lock are left out, so it counts every row the data query matches
            // before paging.
            sqlOut.append("SELECT COUNT(*) FROM ").append(builder.table);
            for (int i = 0; i < builder.joinTableNames.size(); i++) {
                sqlOut.append(' ').append(builder.joinSQLs.get(i)).append(' ').append(builder.joinTableNames.get(i));
                if (builder.joinOnClauses.get(i) != null) {
                    sqlOut.append(" ON ");
                    builder.joinOnClauses.get(i).toSql(sqlOut, keyPrefix, paramSeq, namedParamSink);
                }
            }
            if (builder.whereClause != null) {
                sqlOut.append(" WHERE ");
                builder.whereClause.toSql(sqlOut, builder.keyPrefix(), paramSeq, namedParamSink);
            }
        }
    }

    private static class Builder implements Join, InlineSql, ParameterizedSqlBuilder.Select {

        @Value
        private static class Lock {
            boolean isShared;
            boolean isNoWait;
            boolean isSkipLocked;
        }

        private final Collection<String> columnNames;
        private final Map<String, String> asFunctions;
        private final String table;
        private final boolean isCount;
        /**
         * Three parallel lists with one entry per join, kept in call order; a join without ON
         * stores null in joinOnClauses.
         */
        private List<String> joinSQLs = new ArrayList<>(3);
        private List<String> joinTableNames = new ArrayList<>(3);
        private List<InlineSql> joinOnClauses = new ArrayList<>(3);
        private InlineSql whereClause;
        private LinkedHashMap<String, String> windows;
        private Sort sorts;
        /**
         * -1 means no LIMIT is rendered; offset 0 means no OFFSET is rendered.
         */
        private int limit = -1;
        private long offset = 0;
        private Lock lock;

        /**
         * The COUNT constructor leaves columnNames and asFunctions null; toSql reads them only
         * when isCount is false.
         */
        private Builder(String table) {
            this.isCount = true;
            this.columnNames = null;
            this.asFunctions = null;
            this.table = table;
        }

        private Builder(String table, Collection<String> columnNames) {
            this.isCount = false;
            // Null is treated as empty, so it fails the check below the same way an empty
            // collection does.
            this.columnNames = (columnNames == null) ? Collections.emptySet() : columnNames;
            if (this.columnNames.isEmpty()) {
                throw new IllegalArgumentException("Invalid Select; missing columns to select.");
            }
            this.asFunctions = Collections.emptyMap();
            this.table = table;
        }

        private Builder(String table, Collection<String> columnNames, Map<String, String> asFunctions) {
            this.isCount = false;
            this.columnNames = (columnNames == null) ? Collections.emptySet() : columnNames;
            this.asFunctions = (asFunctions == null) ? Collections.emptyMap() : asFunctions;

            // Valid only when there is at least one column or at least one aliased expression.
            if (this.columnNames.isEmpty() && this.asFunctions.isEmpty()) {
                throw new IllegalArgumentException("Invalid Select; missing columns and/or functions to select.");
            }

            this.table = table;
        }

        /**
         * The WHERE clause keys its parameters by the table name alone: "employee e" gives
         * "employee", as a key may hold no space.
         */
        private String keyPrefix() {
            return table.trim().split("\\s+")[0];
        }

        @Override
        public Join crossjoin(String table) {
            return join("CROSS JOIN", table, null);
        }

        @Override
        public Join join(String table) {
            return join("JOIN", table, null);
        }

        @Override
        public Join join(String table, On on) {
            return join("JOIN", table, on);
        }

        @Override
        public Join leftJoin(String table) {
            return join("LEFT JOIN", table, null);
        }

        @Override
        public Join leftJoin(String table, On on) {
            return join("LEFT JOIN", table, on);
        }

        private Join join(String joinSQL, String rightTableName, On on) {
            // A null table drops the join entirely and the chain continues.
            if (rightTableName == null) return this;
            // A null ON is allowed and renders the join without an ON clause.
            if (on != null && !(on instanceof InlineSql)) throw new IllegalArgumentException(on + "is not a supported ON clause type.");

            joinSQLs.add(joinSQL);
            joinTableNames.add(rightTableName);
            joinOnClauses.add((InlineSql) on);

            return this;
        }

        @Override
        public Window where(WhereClause whereClause) {
            // A null clause is accepted and clears any clause set earlier.
            if (whereClause != null && !(whereClause instanceof InlineSql)) throw new IllegalArgumentException("whereClause is not an InlineSql.");

            this.whereClause = (InlineSql) whereClause;
            return this;
        }

        @Override
        public SortBy withWindow(String name, String definition) {
            // LinkedHashMap keeps windows in declaration order. Reusing a name replaces its
            // definition but keeps its original position.
            if (windows == null) windows = new LinkedHashMap<>();
            windows.put(name, definition);
            return this;
        }

        @Override
        public PagedSelect paginateBy(Pageable pageable) {
            // Spring Data computes the offset as page number times size, e.g. page 2 with size 25
            // gives LIMIT 25 OFFSET 50. The returned PagedBuilder offers no lock step.
            this.sorts = pageable.getSort();
            this.limit = pageable.getPageSize();
            this.offset = pageable.getOffset();
            return new PagedBuilder(this);
        }

        @Override
        public Limit sortBy(Sort sorts) {
            this.sorts = sorts;
            return this;
        }

        @Override
        public Offset limit(int limit) {
            this.limit = limit;
            return this;
        }

        @Override
        public For offset(long offset) {
            this.offset = offset;
            return this;
        }

        @Override
        public ParameterizedSqlBuilder forShare() {
            // The Lock flags are shared, nowait and skipLocked. These methods never set nowait and
            // skip-locked together.
            this.lock = new Lock(true, false, false);
            return this;
        }

        @Override
        public ParameterizedSqlBuilder forShareNoWait() {
            this.lock = new Lock(true, true, false);
            return this;
        }

        @Override
        public ParameterizedSqlBuilder forUpdate() {
            this.lock = new Lock(false, false, false);
            return this;
        }

        @Override
        public ParameterizedSqlBuilder forUpdateNoWait() {
            this.lock = new Lock(false, true, false);
            return this;
        }

        @Override
        public ParameterizedSqlBuilder forShareSkipLocked() {
            this.lock = new Lock(true, false, true);
            return this;
        }

        @Override
        public ParameterizedSqlBuilder forUpdateSkipLocked() {
            this.lock = new Lock(false, false, true);
            return this;
        }

        @Override
        public ParameterizedSql build() {
            return new ParameterizedSql(this);
        }

        @Override
        public void toSql(StringBuilder sqlOut, String parent, AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink) {
            // Clauses are always emitted in this fixed order, whatever order the step methods were
            // called in.
            sqlOut.append("SELECT");
            if (isCount) {
                sqlOut.append(" COUNT(*)");
            } else {
                // Every expression is followed by a comma, and the last comma is then overwritten
                // with a space, e.g. "SELECT a, b,", which becomes "SELECT a, b ". The
                // constructors guarantee at least one expression, so there is always a comma to
                // replace.
                columnNames.forEach(columnName -> sqlOut.append(' ').append(columnName).append(","));
                asFunctions.forEach((as, function) -> sqlOut.append(' ').append(function).append(" as ").append(as).append(","));
                sqlOut.setCharAt(sqlOut.length() - 1, ' ');
            }
            sqlOut.append(" FROM ").append(table);

            if (!joinTableNames.isEmpty()) {
                for (int i = 0; i < joinTableNames.size(); i++) {
                    sqlOut.append(' ').append(joinSQLs.get(i)).append(' ');
                    sqlOut.append(joinTableNames.get(i));
                    if (joinOnClauses.get(i) != null) {
                        sqlOut.append(" ON ");
                        // ON clauses receive the caller's parent, while the WHERE clause below
                        // receives the table name.
                        joinOnClauses.get(i).toSql(sqlOut, parent, paramSeq, keyedParamSink);
                    }
                }
            }

            if (whereClause != null) {
                sqlOut.append(" WHERE ");
                whereClause.toSql(sqlOut, keyPrefix(), paramSeq, keyedParamSink);
            }

            if (windows != null) {
                sqlOut.append(" WINDOW");
                windows.forEach((windowName, windowDefinition) -> {
                    // One WINDOW keyword lists every window, and the trailing comma after the last
                    // one is replaced below.
                    sqlOut.append(' ').append(windowName).append(" AS (").append(windowDefinition).append("),");
                });
                sqlOut.setCharAt(sqlOut.length() - 1, ' ');
            }

            if (sorts != null && sorts.isSorted()) {
                sqlOut.append(" ORDER BY ");
                // Marks where the order items start, so the code can tell afterwards whether any
                // item was written.
                final int sizeBefore = sqlOut.length();

                // only plain or backtick-quoted identifiers are accepted as sort properties
                sorts.forEach(order -> {
                    // Properties that fail the pattern are skipped without error. A dotted name
                    // such as "t.id" contains '.', so it is dropped.
                    if (order.getProperty().matches("`[ a-zA-Z0-9$_]+`|[a-zA-Z0-9$_]+"))
                        sqlOut.append(order.getProperty()).append(' ').append(order.isAscending() ? "ASC" : "DESC").append(", ");
                });
                // If every property was skipped, the " ORDER BY " prefix is removed again.
                // Otherwise the comma of the final ", " becomes a space.
                if (sqlOut.length() == sizeBefore) sqlOut.delete(sizeBefore - " ORDER BY ".length(), sizeBefore);
                else sqlOut.setCharAt(sqlOut.length() - 2, ' ');
            }

            // LIMIT 0 is still emitted; only a negative value omits the clause.
            if (limit >= 0) sqlOut.append(" LIMIT ").append(limit);

            if (offset > 0) sqlOut.append(" OFFSET ").append(offset);

            // The lock is rendered last, e.g. forUpdateNoWait() gives " FOR UPDATE NOWAIT".
            if (lock != null) {
                sqlOut.append(" FOR ");
                sqlOut.append(lock.isShared ? "SHARE" : "UPDATE");
                sqlOut.append(lock.isNoWait ? " NOWAIT" : "");
                sqlOut.append(lock.isSkipLocked ? " SKIP LOCKED" : "");
            }
        }
    }

}
