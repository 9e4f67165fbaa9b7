package io.taltenor.common.util.jdbc.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class SqlUnionBuilder {

    private SqlUnionBuilder() {}

    /**
     * Begin union select; at least two or more select statements must be passed through
     *
     * @param select1,select2 Select statements to be joined together.
     */
    public static ParameterizedSqlBuilder.Select union(ParameterizedSqlBuilder.Select select1, ParameterizedSqlBuilder.Select select2) {
        // The selects are kept in argument order in a fixed-size list.
        return new Union(Arrays.asList(select1, select2), false);
    }

    /**
     * Begin union select; at least two or more select statements must be passed through
     *
     * @param select1,select2,selects Select statements to be joined together.
     */
    public static ParameterizedSqlBuilder.Select union(ParameterizedSqlBuilder.Select select1, ParameterizedSqlBuilder.Select select2, ParameterizedSqlBuilder.Select... selects) {
        // Order is preserved: select1, then select2, then the varargs in the order given.
        List<ParameterizedSqlBuilder> selectList = new ArrayList<>(selects.length + 2);
        selectList.add(select1);
        selectList.add(select2);
        selectList.addAll(Arrays.asList(selects));
        return new Union(selectList, false);
    }

    /**
     * Begin union all select; at least two or more select statements must be passed through
     *
     * @param select1,select2 Select statements to be joined together.
     */
    public static ParameterizedSqlBuilder.Select unionAll(ParameterizedSqlBuilder.Select select1, ParameterizedSqlBuilder.Select select2) {
        return new Union(Arrays.asList(select1, select2), true);
    }

    /**
     * Begin union all select; at least two or more select statements must be passed through
     *
     * @param select1,select2,selects Select statements to be joined together.
     */
    public static ParameterizedSqlBuilder.Select unionAll(ParameterizedSqlBuilder.Select select1, ParameterizedSqlBuilder.Select select2, ParameterizedSqlBuilder.Select... selects) {
        List<ParameterizedSqlBuilder> selectList = new ArrayList<>(selects.length + 2);
        selectList.add(select1);
        selectList.add(select2);
        selectList.addAll(Arrays.asList(selects));
        return new Union(selectList, true);
    }

    /**
     * A Union is itself a Select, so it can be passed into another union.
     */
    private static class Union implements ParameterizedSqlBuilder.Select, InlineSql {

        private final List<InlineSql> selects;
        private final boolean isUnionAll;

        /**
         * The parameter is a raw List so that both factory list types are accepted. Every element
         * is checked up front, so a non-InlineSql select fails at construction rather than at
         * rendering.
         */
        @SuppressWarnings("unchecked")
        private Union(List selects, Boolean isUnionAll) {
            selects.forEach(select -> {if (!(select instanceof InlineSql)) throw new IllegalArgumentException("select is not an InlineSql.");});
            this.selects = selects;
            this.isUnionAll = isUnionAll;
        }

        @Override
        public void toSql(StringBuilder sqlOut, String parent, AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink) {
            Iterator<InlineSql> selectIterator = selects.iterator();
            // next() is called without hasNext(); this relies on the factory methods always
            // supplying at least two selects.
            InlineSql select = selectIterator.next();

            sqlOut.append(' ');
            select.toSql(sqlOut, parent, paramSeq, keyedParamSink);

            // All selects share one counter and one sink, so parameter keys stay unique across the
            // whole union.
            while (selectIterator.hasNext()) {
                select = selectIterator.next();
                sqlOut.append(" UNION ");
                // UNION ALL keeps duplicate rows; plain UNION does not.
                if (isUnionAll) sqlOut.append(" ALL ");
                select.toSql(sqlOut, parent, paramSeq, keyedParamSink);
            }
        }

        @Override
        public ParameterizedSql build() {
            return new ParameterizedSql(this);
        }

    }

}
