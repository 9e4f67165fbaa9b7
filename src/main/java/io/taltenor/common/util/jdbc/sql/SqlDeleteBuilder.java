package io.taltenor.common.util.jdbc.sql;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class SqlDeleteBuilder {

    private SqlDeleteBuilder() {}

    /**
     * Begin delete statement builder.
     *
     * @param table Table to delete from.
     */
    public static Where deleteFrom(String table) {
        return new Builder(table);
    }

    public interface Where {

        /**
         * WHERE clause for the delete statement.
         * Required; a null clause is rejected.
         *
         * @param whereClause Usually a compound clause with all the fields in an optimistic lock check.
         */
        ParameterizedSqlBuilder where(WhereClause whereClause);

    }


    /**
     * One instance serves as both the Where step and the renderer; where() returns this same
     * object.
     */
    private static class Builder implements Where, ParameterizedSqlBuilder, InlineSql {

        private final String table;
        private InlineSql whereClause;

        private Builder(String table) {
            this.table = table;
        }

        @Override
        public ParameterizedSqlBuilder where(WhereClause whereClause) {
            // Rejecting null means a DELETE is never rendered without a WHERE clause.
            if (whereClause == null)
                throw new IllegalArgumentException("A null/empty where clause is not supported in delete statements.");

            // Only InlineSql clauses can render themselves, so any other WhereClause
            // implementation is refused here rather than at build time.
            if (!(whereClause instanceof InlineSql))
                throw new IllegalArgumentException("whereClause is not an InlineSql.");

            this.whereClause = (InlineSql) whereClause;
            return this;
        }

        @Override
        public ParameterizedSql build() {
            return new ParameterizedSql(this);
        }

        @Override
        public void toSql(StringBuilder sqlOut, String name, AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink) {
            sqlOut.append("DELETE FROM ").append(table);
            // where() is the only route to build(), so through the public API this is always set.
            if (whereClause != null) {
                sqlOut.append(" WHERE ");
                whereClause.toSql(sqlOut, table, paramSeq, keyedParamSink);
            }

        }

    }


}
