/*
 * Builds a SQL WITH statement: with(name).as(select) starts a builder holding one common table
 * expression, further with(...).as(...) calls add more, and execute(select) sets the final
 * statement. Every select must also be an InlineSql. toSql renders each expression in insertion
 * order and then the statement, threading one counter and parameter sink through all of them.
 */
package io.taltenor.common.util.jdbc.sql;

import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder.Select;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class SqlWithBuilder {

    private SqlWithBuilder() { }

    public static As with(String name) {
        // The As lambda defers creating the Builder until the first select is supplied.
        return select -> new Builder(name, select);
    }

    public interface As {

        With as(Select select);

    }

    public interface With {

        As with(String name);

        Select execute(Select select);

    }

    private static class Builder implements With, Select, InlineSql {
        /**
         * Rejects a null or non-InlineSql select, naming its runtime class, because rendering
         * needs InlineSql.toSql.
         */
        private static InlineSql toInline(Select select) {
            if (select == null || !(select instanceof InlineSql)) {
                throw new IllegalStateException("invalid select argument: " + String.valueOf(select == null ? null : select.getClass()));
            } else {
                return (InlineSql) select;
            }
        }

        /**
         * LinkedHashMap keeps declaration order so a later expression can refer to an earlier one;
         * reusing a name replaces its select but keeps its original position.
         */
        private final LinkedHashMap<String, InlineSql> commonTableExpressions = new LinkedHashMap<>();
        private InlineSql statement;


        public Builder(String name, Select select) {
            this.commonTableExpressions.put(name, toInline(select));
        }

        @Override
        public As with(String name) {
            // Returns an As bound to this builder, so the chain keeps adding to the same map.
            return select -> {
                commonTableExpressions.put(name, toInline(select));
                return this;
            };
        }

        @Override
        public Select execute(Select select) {
            statement = toInline(select);
            return this;
        }

        @Override
        public ParameterizedSql build() {
            return new ParameterizedSql(this);
        }

        @Override
        public void toSql(
                StringBuilder sqlOut,
                String name,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            sqlOut.append("WITH ");
            for (Map.Entry<String, InlineSql> cte : commonTableExpressions.entrySet()) {
                final String cteName = cte.getKey();
                final InlineSql cteTable = cte.getValue();
                sqlOut.append(cteName).append(" AS (");
                cteTable.toSql(sqlOut, name, paramSeq, keyedParamSink);
                sqlOut.append("), ");
            }
            // Each expression ends with "), "; swapping the comma for a space leaves e.g. "WITH A
            // AS (...)  " with the statement written right after.
            sqlOut.setCharAt(sqlOut.length() - 2, ' '); // turn the trailing ", " into "  "
            statement.toSql(sqlOut, name, paramSeq, keyedParamSink);
        }

    }

}
