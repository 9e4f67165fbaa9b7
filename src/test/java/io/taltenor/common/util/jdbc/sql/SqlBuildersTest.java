/*
 * Exercises the SQL builders by rendering select, paged, insert, update, delete, union and WITH
 * statements and running most of them with a NamedParameterJdbcTemplate against an embedded
 * database built from a schema script. The shared template and the names and sql helpers let a
 * test pass a WhereClause and get back either the sorted name column or the rendered
 * ParameterizedSql. Some assertions compare rendered text exactly, including numbered parameter
 * keys such as employee#1 and param#2, so a change in how the builders number or key parameters
 * changes those expectations. Instant filters are first bound from query text through a formatting
 * conversion service and then turned into where clauses.
 */
package io.taltenor.common.util.jdbc.sql;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.all;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.any;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.column;
import static io.taltenor.common.util.jdbc.sql.Operators.arrayAt;
import static io.taltenor.common.util.jdbc.sql.Operators.between;
import static io.taltenor.common.util.jdbc.sql.Operators.eq;
import static io.taltenor.common.util.jdbc.sql.Operators.exists;
import static io.taltenor.common.util.jdbc.sql.Operators.gt;
import static io.taltenor.common.util.jdbc.sql.Operators.in;
import static io.taltenor.common.util.jdbc.sql.Operators.isNullOr;
import static io.taltenor.common.util.jdbc.sql.Operators.like;
import static io.taltenor.common.util.jdbc.sql.Operators.not;
import static io.taltenor.common.util.jdbc.sql.Operators.range;
import static io.taltenor.common.util.jdbc.sql.Operators.valueAt;
import static io.taltenor.common.util.jdbc.sql.SqlSelectBuilder.on;
import static io.taltenor.common.util.jdbc.sql.SqlSelectBuilder.select;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;
import static org.assertj.core.api.InstanceOfAssertFactories.BYTE_ARRAY;

import com.google.common.collect.Range;

import io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

class SqlBuildersTest {

    /**
     * One template over one embedded database is shared by every test, so rows written by one test
     * remain for the others; the insert test deletes the note row it adds, leaving the note table
     * as it was.
     */
    static final NamedParameterJdbcTemplate jdbc = new NamedParameterJdbcTemplate(
            EmbeddedDatabaseUtil.createEmbeddedDatabase("sqlbuilders", null, "classpath:sql/schema.sql"));

    /**
     * Reads only the first selected column of each row as a String, so it suits statements that
     * select a single column.
     */
    static List<String> names(ParameterizedSql sql) {
        return jdbc.queryForList(sql.getSql(), sql.getNamedParameters(), String.class);
    }

    /**
     * Orders by name, which lets containsExactly assertions depend on alphabetical order.
     */
    static List<String> names(WhereClause where) {
        return names(select("name").from("employee").where(where).sortBy(Sort.by("name")).build());
    }

    /**
     * Builds without running, for assertions on the rendered text or the bound parameter map.
     */
    static ParameterizedSql sql(WhereClause where) {
        return select("id").from("employee").where(where).build();
    }

    @Test
    void selectWithJoinWhereSortLimitOffsetForUpdateRunsOnH2() {
        // all takes alternating column and value pairs, and a bare value such as "IT" means
        // equality. Among IT staff earning over 1000, sorted by salary descending, OFFSET 1 skips
        // the top earner and LIMIT 1 keeps the next one, which in this data is bob.
        ParameterizedSql sql = select("employee.name", "department.name AS dept").from("employee")
                .join("department", on("department.id", "employee.dept_id"))
                .where(all("salary", gt(1000), "department.name", "IT"))
                .sortBy(Sort.by(Sort.Direction.DESC, "salary")).limit(1).offset(1).forUpdate().build();
        assertThat(sql.getSql()).contains("ORDER BY salary DESC").endsWith("LIMIT 1 OFFSET 1 FOR UPDATE");
        // Each row comes back as a map keyed by column label, and the database reports unquoted
        // labels in upper case, hence NAME and DEPT.
        assertThat(jdbc.queryForList(sql.getSql(), sql.getNamedParameters()))
                .containsExactly(Map.of("NAME", "bob", "DEPT", "IT"));
        // The other lock clauses are checked only as rendered text.
        assertThat(select("id").from("employee").forShareNoWait().build().getSql()).endsWith(" FOR SHARE NOWAIT");
        assertThat(select("id").from("employee").forUpdateSkipLocked().build().getSql()).endsWith(" FOR UPDATE SKIP LOCKED");
    }

    @Test
    void pagedQueryAndCountFromPageableRunOnH2() {
        // The map passes alias to expression, so "total" labels the window sum that is defined by
        // the named window w. PageRequest.of(1, 2) is page index 1 of size 2, which is offset 2
        // and limit 2. The three IT and HR rows sorted by name leave only cid on that page, and
        // TOTAL is the salary sum over cid's department partition.
        ParameterizedSql.Paged page = select(List.of("name"), Map.of("total", "SUM(salary) OVER w"))
                .from("employee").where(column("department", in(List.of("IT", "HR"))))
                .withWindow("w", "PARTITION BY department")
                .paginateBy(PageRequest.of(1, 2, Sort.by("name"))).build();
        assertThat(jdbc.queryForList(page.getSql(), page.getNamedParameters()))
                .containsExactly(Map.of("NAME", "cid", "TOTAL", 1500L));
        // The count query drops limit and offset and counts all three matching rows, although the
        // page holds only one.
        assertThat(jdbc.queryForObject(page.getTotalCountSql(), page.getTotalCountNamedParameters(), Long.class))
                .isEqualTo(3);

        // an aliased table keys the IN parameters by its name, in the data and the count query
        ParameterizedSql.Paged aliased = select("e.name").from("employee e").where(column("e.department", in(List.of("IT", "HR"))))
                .paginateBy(PageRequest.of(0, 2, Sort.by("name"))).build();
        assertThat(names(aliased)).containsExactly("ann", "bob");
        assertThat(jdbc.queryForObject(aliased.getTotalCountSql(), aliased.getTotalCountNamedParameters(), Long.class))
                .isEqualTo(3);

        // the count query keeps the joins, so a WHERE on a joined table counts the data query's rows
        ParameterizedSql.Paged joined = select("employee.name").from("employee").join("department", on("department.id", "employee.dept_id"))
                .where(column("department.name", "IT")).paginateBy(PageRequest.of(0, 1, Sort.by("name"))).build();
        assertThat(names(joined)).containsExactly("ann");
        // With page size 1 the data query returns only ann, while the count still reports both IT
        // employees.
        assertThat(jdbc.queryForObject(joined.getTotalCountSql(), joined.getTotalCountNamedParameters(), Long.class))
                .isEqualTo(2);
    }

    @Test
    void insertUpdateDeleteUnionWithRunOnH2() {
        ParameterizedSql insert = SqlInsertBuilder.insertInto("note").values(Map.of("id", 9, "body", "a")).build();
        // update returns the affected row count, so 1 confirms exactly one row was written.
        assertThat(jdbc.update(insert.getSql(), insert.getNamedParameters())).isEqualTo(1);
        ParameterizedSql update = SqlUpdateBuilder.update("note").set("body", "b").where(column("id", 9)).build();
        assertThat(jdbc.update(update.getSql(), update.getNamedParameters())).isEqualTo(1);
        assertThat(names(select("body").from("note").build())).containsExactly("b");
        // Both pairs must match, so only the row whose body was just changed to b is deleted.
        ParameterizedSql delete = SqlDeleteBuilder.deleteFrom("note").where(all("id", 9, "body", "b")).build();
        assertThat(jdbc.update(delete.getSql(), delete.getNamedParameters())).isEqualTo(1);

        // UNION removes duplicates, so the two identical department selects add IT and HR once
        // each, giving four distinct names.
        ParameterizedSql union = SqlUnionBuilder.union(
                select("name").from("employee").where(column("department", "IT")),
                select("name").from("department"), select("name").from("department")).build();
        assertThat(names(union)).containsExactlyInAnyOrder("ann", "bob", "IT", "HR");
        // UNION ALL keeps duplicates: two copies of two department rows make four.
        ParameterizedSql unionAll = SqlUnionBuilder.unionAll(select("name").from("department"), select("name").from("department")).build();
        assertThat(names(unionAll)).hasSize(4);

        // Each with/as pair adds a named subquery that later ones can read from, so rich filters
        // it_staff, and execute supplies the outer statement that counts rich's rows.
        ParameterizedSql with = SqlWithBuilder.with("it_staff").as(select("id", "salary").from("employee").where(column("department", "IT")))
                .with("rich").as(select("id").from("it_staff").where(column("salary", gt(2500))))
                .execute(SqlSelectBuilder.selectCount().from("rich")).build();
        assertThat(jdbc.queryForObject(with.getSql(), with.getNamedParameters(), Long.class)).isEqualTo(1);
    }

    @Test
    void whereClausesRunOnH2() {
        // a null right side drops its pair; two nulls in a collection become IS NULL OR IN
        assertThat(names(all("name", null, "department", Arrays.asList(null, null, "HR")))).containsExactly("cid", "dan");
        // not of a closed range keeps ages outside 25 to 40 inclusive.
        assertThat(names(column("age", not(Range.closed(25, 40))))).containsExactly("bob", "dan");
        // isNullOr adds IS NULL to the wrapped condition, matching rows with no age or an age of
        // at least 40.
        assertThat(names(column("age", isNullOr(in(Range.atLeast(40)))))).containsExactly("bob", "cid");
        // A set of ranges matches a row that falls in any one of them, so the overlapping upper
        // bounds of 25 and 22 both take part.
        assertThat(names(column("age", Set.of(Range.atMost(25), Range.atMost(22), Range.closed(40, 50))))).containsExactly("bob", "dan");
        assertThat(names(column("salary", between(1000, 2000)))).containsExactly("bob", "cid");
        // any joins its pairs with OR, and the same column may appear in more than one pair.
        assertThat(names(any("name", "ann", "name", like("d%")))).containsExactly("ann", "dan");
        assertThat(names(LogicalWhere.and(column("department", "IT"), LogicalWhere.not(column("name", like("a%"))))))
                .containsExactly("bob");
        // FALSE() adds nothing to an OR, so the result rests on the NOT IN condition alone.
        assertThat(names(LogicalWhere.or(LogicalWhere.FALSE(), column("department", not(List.of("IT")))))).containsExactly("cid");

        UUID uid = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10");
        // The UUID is bound as a 16-byte array under the key uid#1, the column name followed by a
        // counter, and its bytes start with 1, 2 as its text does.
        assertThat(sql(column("uid", uid)).getNamedParameters().get("uid#1")).asInstanceOf(BYTE_ARRAY).hasSize(16).startsWith(1, 2);
        assertThat(names(column("uid", uid))).containsExactly("ann");
        // Each UUID in a collection is converted too, so the random one simply matches nothing.
        assertThat(names(column("uid", List.of(uid, UUID.randomUUID())))).containsExactly("ann");
    }

    @Test
    void jsonAndRangeColumnOperatorsRenderMySqlText() {
        // Left-hand sides here are JSON expressions on the meta column rather than plain column
        // names, and this SQL is only rendered, not run.
        ParameterizedSql sql = sql(all(valueAt("meta", "$.years"), gt(5), valueAt("meta", "$.vet"), true,
                arrayAt("meta", "$.tags"), List.of("a", "b"), arrayAt("meta", "$.aka"), like("%bo%"), valueAt("meta", "$.x"), exists()));
        // Numbers follow the order in which parameters are allocated, not their position in the
        // text: in JSON_SEARCH the path gets 7 and the pattern 8, although the pattern is written
        // first. Paths are keyed by the table name and plain values by param, and a boolean is
        // compared through CAST AS SIGNED.
        assertThat(sql.getSql()).isEqualTo("SELECT id  FROM employee WHERE ( JSON_EXTRACT(meta, :employee#1) > :param#2"
                + " AND CAST(JSON_EXTRACT(meta, :employee#3) AS SIGNED) = :param#4"
                + " AND JSON_OVERLAPS(JSON_EXTRACT(meta, :employee#5), JSON_ARRAY(:employee#6))"
                + " AND JSON_SEARCH(meta, 'one', :param#8, null, :employee#7) IS NOT NULL"
                + " AND JSON_CONTAINS_PATH(meta, 'one', :employee#9) = 1 )");
        // contains checks only a subset of the map, so other entries may be present.
        assertThat(sql.getNamedParameters()).contains(entry("employee#1", "$.years"), entry("param#2", 5),
                entry("param#4", true), entry("employee#6", List.of("a", "b")), entry("param#8", "%bo%"));

        // Against a scalar, each range bound column treats NULL as unbounded, so 5 matches when
        // valid_from is at most 5 and valid_to at least 5.
        assertThat(sql(column(range("valid_from", "valid_to"), 5)).getSql()).endsWith(
                "WHERE ((valid_from IS NULL OR valid_from <= :valid_from#1) AND (valid_to IS NULL OR valid_to >= :valid_to#2))");
        // eq of an at-least range requires an exact lower bound and a NULL upper bound, since the
        // range has no upper end.
        assertThat(sql(column(range("valid_from", "valid_to"), eq(Range.atLeast(5)))).getSql())
                .endsWith("WHERE (valid_from = :valid_from#1 AND valid_to IS NULL)");

        // a JSON array compared with a scalar selects from the statement's own table, in data, count, UPDATE and DELETE
        WhereClause tagOver2 = column(arrayAt("tags", "$"), gt(2));
        // The prefix stops before the parameter number because the number depends on where the
        // clause is rendered.
        String sub = "id IN ( SELECT DISTINCT employee.id FROM employee CROSS JOIN JSON_TABLE(employee.tags, :employee#";
        ParameterizedSql.Paged page = select("id").from("employee").where(tagOver2).paginateBy(PageRequest.of(0, 5)).build();
        assertThat(page.getSql()).contains(sub);
        // The count query reuses the same subquery on the outer table.
        assertThat(page.getTotalCountSql()).startsWith("SELECT COUNT(*) FROM employee WHERE " + sub);
        assertThat(SqlUpdateBuilder.update("employee").set("name", "x").where(tagOver2).build().getSql()).contains("WHERE " + sub);
        assertThat(SqlDeleteBuilder.deleteFrom("employee").where(tagOver2).build().getSql()).contains("WHERE " + sub);

        // Equality with a bounded range on a plain column is rejected when the clause is built,
        // not when the SQL is built.
        assertThatThrownBy(() -> column("age", eq(Range.closed(1, 2)))).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> column(arrayAt("meta", "$.n"), between(1, 2))).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> column(arrayAt("meta", "$.n"), eq(Set.of(1)))).isInstanceOf(IllegalStateException.class);
        // An odd argument count leaves a column without a value and is rejected.
        assertThatThrownBy(() -> all("a", 1, "b")).isInstanceOf(IllegalArgumentException.class);
        // A null where clause or a null SET value throws at the call itself, before build.
        assertThatThrownBy(() -> SqlDeleteBuilder.deleteFrom("note").where(null)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> SqlUpdateBuilder.update("note").set("body", null)).isInstanceOf(IllegalArgumentException.class);
    }

    // query parameters bound as a web caller binds them, through a conversion service holding the formatter
    static Set<InstantFilter> filters(String queryValues) {
        // Registering the converter as a formatter lets convert turn each query string into an
        // InstantFilter, the same path request binding uses.
        DefaultFormattingConversionService conversion = new DefaultFormattingConversionService();
        conversion.addFormatter(new InstantFilterConverter());
        // Values are split on single spaces and collected into a set, so duplicates collapse and
        // their order is not kept.
        return Stream.of(queryValues.split(" ")).map(f -> conversion.convert(f, InstantFilter.class)).collect(Collectors.toSet());
    }

    @Test
    void instantFiltersFromQueryTextSelectRowsOnH2() {
        // %3E is the URL-encoded form of >, so the converter also accepts a percent-encoded
        // operator.
        assertThat(names(InstantFilter.toWhereClause(filters("%3E2024-01-15T00:00:00Z"), "created_at", false)))
                .containsExactly("bob", "cid", "dan");
        // At-least and at-most bounds on the same instant together act as equality, which leaves
        // one row.
        assertThat(names(InstantFilter.toWhereClause(filters(">=2024-02-01T00:00:00Z <=2024-02-01T00:00:00Z"), "created_at", false)))
                .containsExactly("bob");
        assertThat(names(InstantFilter.toWhereClause(filters(">2024-01-01T00:00:00Z <2024-03-01T00:00:00Z"), "created_at", false)))
                .containsExactly("bob");
        // When the lower bound lies after the upper bound, the rows returned are those outside the
        // gap, three of the four.
        assertThat(names(InstantFilter.toWhereClause(filters(">2024-02-15T00:00:00Z <2024-01-15T00:00:00Z"), "created_at", false)))
                .containsExactly("ann", "cid", "dan");
        // An instant with no operator means equality.
        assertThat(names(InstantFilter.toWhereClause(filters("2024-03-01T00:00:00Z"), "created_at", false))).containsExactly("cid");
        assertThat(names(InstantFilter.toWhereClause(filters("!=2024-03-01T00:00:00Z"), "created_at", false))).hasSize(3);
        // Passing true binds the instant as epoch milliseconds, so one second after the epoch
        // becomes 1000L.
        assertThat(sql(InstantFilter.toWhereClause(filters("<=1970-01-01T00:00:01Z"), "ms", true)).getNamedParameters())
                .containsExactly(entry("ms#1", 1000L));
        // Combining an equality filter with another bound is rejected.
        assertThatThrownBy(() -> InstantFilter.toWhereClause(filters("=2024-01-01T00:00:00Z >2024-01-01T00:00:00Z"), "ts", false))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void testSqlMainRuns() {
        // Passes only if main completes without throwing.
        TestSql.main(new String[0]);
    }
}
