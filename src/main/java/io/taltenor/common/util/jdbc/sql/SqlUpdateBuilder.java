/*
 * Builds a parameterized SQL UPDATE through a staged fluent chain: update(table) yields a Set
 * stage, set(...) yields a Where stage, and where(...) or build() finishes. One private Builder
 * implements every stage plus InlineSql, so each call mutates and returns the same object. set
 * normalizes and stores the assignments, and toSql later writes the table, the SET list and an
 * optional WHERE clause into a shared StringBuilder, numbering named parameters from a shared
 * counter and handing each value to the sink.
 */
package io.taltenor.common.util.jdbc.sql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class SqlUpdateBuilder {

    private SqlUpdateBuilder() { }

    /**
     * Returning only the Set stage forces set before where or build, which keeps setParameters
     * non-null by the time toSql runs.
     */
    public static Set update(String tableName) {
        return new Builder(tableName);
    }

    public interface Set {

        Where set(String name, Object value);

        Where set(Map<String, Object> parameters);

    }

    public interface Where extends ParameterizedSqlBuilder {

        ParameterizedSqlBuilder where(WhereClause whereClause);

    }

    private static class Builder implements Set, Where, InlineSql {
        private final String tableName;
        private Map<String, Object> setParameters;
        private InlineSql whereClause;

        private Builder(String tableName) {
            this.tableName = tableName;
        }

        @Override
        public Where set(String name, Object value) {
            // Wraps the single pair in a fresh map and delegates, so both overloads share the
            // null, Supplier and empty checks.
            final Map<String, Object> parameters = new HashMap<>();
            parameters.put(name, value);
            return set(parameters);
        }

        @Override
        public Where set(Map<String, Object> parameters) {
            // Copies the caller's map so the removals and replacements below leave it untouched;
            // each call replaces assignments stored by an earlier set call rather than merging
            // with them.
            final Map<String, Object> setParameters = new HashMap<>(parameters);
            final Iterator<Map.Entry<String, Object>> setParametersIterator = setParameters.entrySet().iterator();
            while (setParametersIterator.hasNext()) {
                final Map.Entry<String, Object> entry = setParametersIterator.next();
                Object value = entry.getValue();
                // Null values are dropped rather than rendered, e.g. {name="Al", dept=null} keeps
                // only name.
                if (value == null) {
                    setParametersIterator.remove();
                } else {
                    // A Supplier is resolved once, here at set time, not when the SQL is rendered.
                    if (value instanceof Supplier) {
                        value = ((Supplier<?>) value).get();
                    }
                    value = Operators.typeCheck(value);
                    // Writes back only when the Supplier or typeCheck produced a different object,
                    // going through the entry because the map is being iterated.
                    if (value != entry.getValue()) {
                        entry.setValue(value);
                    }
                }
            }

            // Reached when the input map was empty or every value in it was null.
            if (setParameters.isEmpty()) {
                throw new IllegalArgumentException(
                    "Empty 'set' parameters in update sql.  Can not update nothing.");
            }
            this.setParameters = setParameters;

            return this;
        }

        @Override
        public ParameterizedSqlBuilder where(WhereClause whereClause) {
            // An update of every row is made by calling build() directly after set, not by passing
            // null here.
            if (whereClause == null) {
                throw new IllegalArgumentException("A null/empty whereClause on an update statement is not supported.  Do not specify a where clause when updating all rows of a table.");
            } else if (!(whereClause instanceof InlineSql)) {
                throw new IllegalArgumentException("whereClause is not an InlineSql.");
            }
            // The cast is needed because toSql renders the clause through InlineSql.
            this.whereClause = (InlineSql)whereClause;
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
            sqlOut.append("UPDATE ").append(tableName).append(" SET");

            // HashMap order decides the order of assignments, which need not match the caller's
            // order. The do-while calls next() before any hasNext(), which holds only because set
            // rejected an empty map.
            final Iterator<Map.Entry<String, Object>> parameterIterator = setParameters.entrySet().iterator();
            boolean first = true;
            do {
                final Map.Entry<String, Object> parameter = parameterIterator.next();

                sqlOut.append(first ? " `" : ", `");
                sqlOut.append(parameter.getKey()).append("` = ");

                final Object value = parameter.getValue();
                // An InlineSql value renders in place inside parentheses and receives the column
                // name as its name argument.
                if (value instanceof InlineSql) {
                    // VALUE is sub-select/function/etc
                    sqlOut.append("(");
                    ((InlineSql) value).toSql(sqlOut, parameter.getKey(), paramSeq, keyedParamSink);
                    sqlOut.append(")");
                } else {
                    // VALUE is a named-parameter
                    final String paramKey = parameter.getKey() + "#" + paramSeq.getAndIncrement();
                    keyedParamSink.accept(paramKey, value);
                    sqlOut.append(" :").append(paramKey);
                }

                first = false;
            } while (parameterIterator.hasNext());

            if (whereClause != null) {
                sqlOut.append(" WHERE ");
                // The WHERE clause gets the table name and the same counter, so its parameter keys
                // continue the numbering after the SET values.
                whereClause.toSql(sqlOut, tableName, paramSeq, keyedParamSink);
            }
        }

    }

}
