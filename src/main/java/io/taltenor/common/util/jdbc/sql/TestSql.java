/*
 * Runnable demonstration that builds a series of SELECT and WITH statements with the fluent
 * builders and prints, for each one, a label, the generated SQL and its named parameters. Nothing
 * here connects to a database; main builds and prints each statement once, in order.
 */
package io.taltenor.common.util.jdbc.sql;

import com.google.common.collect.Range;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.all;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.any;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.column;
import static io.taltenor.common.util.jdbc.sql.Operators.arrayAt;
import static io.taltenor.common.util.jdbc.sql.Operators.between;
import static io.taltenor.common.util.jdbc.sql.Operators.column;
import static io.taltenor.common.util.jdbc.sql.Operators.exists;
import static io.taltenor.common.util.jdbc.sql.Operators.gt;
import static io.taltenor.common.util.jdbc.sql.Operators.in;
import static io.taltenor.common.util.jdbc.sql.Operators.like;
import static io.taltenor.common.util.jdbc.sql.Operators.lt;
import static io.taltenor.common.util.jdbc.sql.Operators.not;
import static io.taltenor.common.util.jdbc.sql.Operators.param;
import static io.taltenor.common.util.jdbc.sql.Operators.valueAt;

public class TestSql {

    /**
     * Each statement is built eagerly as an argument, and main catches nothing, so an exception
     * from any builder stops every later example from printing.
     */
    public static void main(String[] args) {
        // selectCount() takes the place of a column list; each chain ends with build() to get the
        // ParameterizedSql that document prints.
        document("Simple count",
                SqlSelectBuilder.selectCount()
                        .from("Employee")
                        .build()
        );

        document("Simple select",
                SqlSelectBuilder.select("id", "name", "department")
                        .from("Employee")
                        .build()
        );

        // column pairs a column name with an operator, here gt(20000).
        document("Simple select where",
                SqlSelectBuilder.select("id", "name", "department")
                        .from("Employee")
                        .where(column("salary", gt(20000)))
                        .build()
        );

        // any(...) gets alternating left and right operands: a bare 20000 with
        // lt(column("salary")), then param("IT") with column("department"), putting the column on
        // the right-hand side.
        document("Atypical where clause with left operand as param and right operand as column",
                SqlSelectBuilder.select("id", "name", "department")
                        .from("Employee")
                        .where(any(
                                20000, lt(column("salary")),
                                param("IT"), column("department")
                        ))
                        .build()
        );

        // in(...) receives a select chain without build(), passing the inner query as a builder to
        // nest in the outer statement.
        document("Sub-Select;  SELECT * WHERE value IN (SELECT ...)",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column("department", in(
                                SqlSelectBuilder.select("department")
                                        .from("Employee")
                        )))
                        .build()
        );

        document("standard LIKE behavior",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column("name", like("%bob%")))
                        .build()
        );

        // valueAt("address", "$.zipcode") takes the place of a plain column name, pointing at a
        // JSON path inside the address column.
        document("LIKE within a JSON column (uses JSON_SEARCH(..))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(valueAt("address", "$.zipcode"), like("902??")))
                        .build()
        );

        // in(...) also accepts a list of plain values, here three department names.
        document("IN() where clause",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column("department", in(Arrays.asList("IT", "HR", "Sales"))))
                        .build()
        );

        // Arguments to all(...) alternate column and condition, using the bare value "IT" as one
        // condition, with a lone string between the pairs and a nested any(...) last.
        // Instant.now() is read while main runs, so both date parameters change on every run.
        document("Nested where clause",
                SqlSelectBuilder.select("id", "name", "department")
                        .from("Employee")
                        .where(all(
                                "salary", lt(100000),
                                "department", "IT",
                                "nested where clause comment",
                                any(
                                        "createdAt", lt(Instant.now().minus(90, ChronoUnit.DAYS)),
                                        "updatedAt", lt(Instant.now().minus(10, ChronoUnit.DAYS))
                                )
                        ))
                        .build()
        );

        // on(...) names the two columns to join, written here as fully qualified table.column
        // names.
        document("JOIN",
                SqlSelectBuilder.select("Employee.id", "Employee.name", "Department.name")
                        .from("Employee")
                        .join("Department", SqlSelectBuilder.on("Department.id", "Employee.departmentId"))
                        .build()
        );

        // Table strings may carry an alias after a space, and join and leftJoin can be chained one
        // after another.
        document("JOIN (alias)",
                SqlSelectBuilder.select("E.id", "E.name", "D.name")
                        .from("Employee E")
                        .join("Department D", SqlSelectBuilder.on("E.departmentId", "D.id"))
                        .leftJoin("Address A", SqlSelectBuilder.on("E.addressId", "A.id"))
                        .build()
        );

        // Reuses the previous label; this example adds the nested where clause from above to the
        // aliased joins.
        document("JOIN (alias)",
                SqlSelectBuilder.select("E.id", "E.name", "D.name")
                        .from("Employee E")
                        .join("Department D", SqlSelectBuilder.on("E.departmentId", "D.id"))
                        .leftJoin("Address A", SqlSelectBuilder.on("E.addressId", "A.id"))
                        .where(all(
                                "salary", lt(100000),
                                "department", "IT",
                                "nested where clause comment",
                                any(
                                        "createdAt", lt(Instant.now().minus(90, ChronoUnit.DAYS)),
                                        "updatedAt", lt(Instant.now().minus(10, ChronoUnit.DAYS))
                                )
                        ))
                        .build()
        );

        // A bare true is passed as the condition, with no operator wrapped around it.
        document("where(column(json(\"jsonMeta\", \"$.isVetran\"), true))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(valueAt("jsonMeta", "$.isVetran"), true))
                        .build()
        );

        document("where(column(json(\"jsonMeta\", \"$.yearsOfService\"), gt(5)))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(valueAt("jsonMeta", "$.yearsOfService"), gt(5)))
                        .build()
        );

        // between(5, 10) supplies two bounds for one JSON path value.
        document(".where(column(json(\"jsonMeta\", \"$.yearsOfService\"), between(5,10)))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(valueAt("jsonMeta", "$.yearsOfService"), between(5, 10)))
                        .build()
        );

        document(".where(column(json(\"jsonMeta\", \"$.yearsOfService\"), exists()))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(valueAt("jsonMeta", "$.yearsOfService"), exists()))
                        .build()
        );

        // not(...) wraps another operator, here exists() and below like(...).
        document(".where(column(json(\"jsonMeta\", \"$.yearsOfService\"), not(exists())))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(valueAt("jsonMeta", "$.yearsOfService"), not(exists())))
                        .build()
        );

        // arrayAt is used for the aliases path instead of valueAt, while the label still writes
        // json(...).
        document(".where(column(json(\"jsonMeta\", \"$.aliases\"), not(like(\"%bob%\"))))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(arrayAt("jsonMeta", "$.aliases"), not(like("%bob%"))))
                        .build()
        );

        document(".where(column(json(\"jsonMeta\", \"$.aliases\"), like(\"%bob%\")))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(arrayAt("jsonMeta", "$.aliases"), like("%bob%")))
                        .build()
        );

        // The condition is the bare string "bob"; the label describes it as contains.
        document(".where(column(json(\"jsonMeta\", \"$.aliases\"), contains(\"bob\")))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(arrayAt("jsonMeta", "$.aliases"), "bob"))
                        .build()
        );

        // Guava Range objects serve directly as conditions; closed, atMost and lessThan differ in
        // which bounds exist and whether they are included.
        document("age range closed 18..30",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column("age", Range.closed(18, 30)))
                        .build()
        );

        document("age range  ..30]",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column("age", Range.atMost(30)))
                        .build()
        );

        document("age range  ..30)",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column("age", Range.lessThan(30)))
                        .build()
        );

        // The same atMost range as before, this time wrapped in in(...).
        document("age in(range  ..30])",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column("age", in(Range.atMost(30))))
                        .build()
        );

        // A Set of ranges serves as the condition; Set.of gives no defined iteration order, and
        // atMost(10) lies entirely inside atMost(20).
        document("column(\"age\", Set.of(Range.atMost(10), Range.atMost(20), Range.open(40, 60)))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(
                                "age",
                                Set.of(
                                        Range.atMost(10),
                                        Range.atMost(20),
                                        Range.open(40, 60)
                                )
                        ))
                        .build()
        );

        // Adds open(70, 75) and atLeast(90), so the set holds ranges unbounded below and above.
        document("column(\"age\", Set.of(Range.atMost(10), Range.atMost(20), Range.open(40, 60), Range.open(70, 75), Range.atLeast(90)))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(
                                "age",
                                Set.of(
                                        Range.atMost(10),
                                        Range.atMost(20),
                                        Range.open(40, 60),
                                        Range.open(70, 75),
                                        Range.atLeast(90)
                                )
                        ))
                        .build()
        );

        // Typed as Set<Range<?>> so that a null element can be added to it below.
        Set<Range<?>> ranges;

        // Set.of returns an immutable set that rejects null elements, so its ranges are copied
        // into a HashSet before null is added.
        ranges = new HashSet<>(Set.of(
                Range.atMost(10),
                Range.atMost(20),
                Range.open(40, 60)
        ));
        // The null sits among the ranges, as NULL in the label shows.
        ranges.add(null);
        document("column(\"age\", Set.of(NULL, Range.atMost(10), Range.atMost(20), Range.open(40, 60)))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(
                                "age",
                                ranges
                        ))
                        .build()
        );

        ranges = new HashSet<>(Set.of(
                Range.atMost(10),
                Range.atMost(20),
                Range.open(40, 60),
                Range.open(70, 75),
                Range.atLeast(90)
        ));
        ranges.add(null);
        document("column(\"age\", Set.of(NULL, Range.atMost(10), Range.atMost(20), Range.open(40, 60), Range.open(70, 75), Range.atLeast(90)))",
                SqlSelectBuilder.select("id", "name")
                        .from("Employee")
                        .where(column(
                                "age",
                                ranges
                        ))
                        .build()
        );

        // select takes raw expression strings, AS aliases included, as its column list.
        document("Manual SELECT AS",
                SqlSelectBuilder.select("fudge as Brown", "sky AS 'the color blue'")
                        .from("Colors")
                        .build()
        );

        // Function calls and quoted aliases are given the same way, as plain strings.
        document("SELECT Complex",
                SqlSelectBuilder.select("UNHEX(REPLACE(UUID(),'-','')) as 'an id'", "NOW()")
                        .from("Colors")
                        .build()
        );

        // Defines Employees first, then Salaries joining to Employees, and the final statement
        // counts rows from Salaries. as(...) and execute(...) take select chains without build();
        // only the outer WITH chain is built.
        document("WITH statement",
                SqlWithBuilder.with("Employees").as(SqlSelectBuilder.select("id", "name")
                                .from("Employee")
                                .where(column("tenure", lt(5)))
                        )
                        .with("Salaries").as(SqlSelectBuilder.select("Salary.id", "payRate")
                                .from("Salary")
                                .join("Employees", SqlSelectBuilder.on("Salary.employeeId", "Employees.id"))
                                .where(column("payRate", lt(15.00)))
                        )
                        .execute(SqlSelectBuilder.selectCount().from("Salaries"))
                        .build()
        );

    }

    /**
     * Prints a blank line, the label after "--", the SQL, the parameter map on its own "--" line
     * and another blank line, so label and parameters read as SQL comments around each statement.
     */
    private static void document(String doc, ParameterizedSql statement) {
        System.out.println();
        System.out.println("-- " + doc);
        System.out.println(statement.getSql());
        System.out.println("-- Parameters: " + statement.getNamedParameters());
        System.out.println();
    }
}
