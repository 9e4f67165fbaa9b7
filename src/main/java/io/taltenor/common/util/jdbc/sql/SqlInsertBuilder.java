/*
 * Builds a single-row INSERT statement. insertInto fixes the table. values records column names
 * and type-checked values in map order and precomputes the quoted column list. toSql then renders
 * a named placeholder for each plain value, or delegates to a value that is itself an InlineSql.
 * values must run before build, because the name list starts out null.
 */
package io.taltenor.common.util.jdbc.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class SqlInsertBuilder {

    private SqlInsertBuilder() {}

    /**
     * Begin insert statement builder.
     *
     * @param tableName Table to insert into.
     */
    public static Values insertInto(String tableName) {
        return new Builder(tableName);
    }

    public interface Values {

        /**
         * Map of column name to column value for the insert statement
         *
         * @param values Column name to column value.
         */
        ParameterizedSqlBuilder values(Map<String, Object> values);

    }

    private static class Builder implements Values, ParameterizedSqlBuilder, InlineSql {

        private final String tableName;
        private List<String> names;
        private List<Object> values;
        private String colNameSql;

        private Builder(String tableName) {
            this.tableName = tableName;
        }

        @Override
        public ParameterizedSqlBuilder values(Map<String, Object> values) {
            // Both lists are filled in the same pass over the entries, so a name and its value
            // share an index. A second call to values replaces both lists.
            names = new ArrayList<>(values.size());
            this.values = new ArrayList<>(values.size());
            values.entrySet()
                    .stream()
                    .forEach(entry -> {
                        names.add(entry.getKey());
                        this.values.add(Operators.typeCheck(entry.getValue()));
                    });

            // Each name is backtick-quoted with a leading space and then comma-joined, so columns
            // a and b give " `a`, `b`".
            colNameSql = StringUtils.collectionToCommaDelimitedString(
                    names.stream()
                            .map(colName -> " `" + colName + '`')
                            .collect(Collectors.toList())
            );

            return this;
        }

        @Override
        public ParameterizedSql build() {
            return new ParameterizedSql(this);
        }

        @Override
        public void toSql(StringBuilder sqlOut, String ignored, AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink) {
            sqlOut.append("INSERT INTO ").append(tableName);
            // An empty map renders only INSERT INTO and the table name, with no column list and no
            // VALUES.
            if (names.isEmpty()) {
                return;
            }
            sqlOut.append(" (")
                    .append(colNameSql)
                    .append(" ) VALUES (");

            Iterator<String> nameIterator = names.iterator();
            Iterator<Object> valueIterator = values.iterator();
            String name;
            Object value;
            boolean first = true;
            // A do-while fits here because the empty case has already returned. The loop stops as
            // soon as either iterator runs out.
            do {
                name = nameIterator.next();
                value = valueIterator.next();

                if (!first) {
                    sqlOut.append(", ");
                }

                // A nested value receives the column name, the shared sequence and the sink, so
                // placeholder numbering carries on through it.
                if (value instanceof InlineSql) {
                    // nested inlineSql operations
                    ((InlineSql) value).toSql(sqlOut, name, paramSeq, keyedParamSink);
                } else {
                    // simple column operation
                    final String paramKey = name + '#' + paramSeq.getAndIncrement();
                    // The key is the column name, then '#', then the sequence value. For example,
                    // column a at sequence 1 gives :a#1 and moves the sequence to 2.
                    sqlOut.append(" :").append(paramKey);
                    keyedParamSink.accept(paramKey, value);
                }

                first = false;
            } while (nameIterator.hasNext() && valueIterator.hasNext());

            sqlOut.append(" )");

        }

    }

}
