/*
 * Renders an InlineSql tree once into SQL text with named placeholders and a map from each
 * placeholder key to its value. The paged subclass renders the same source a second time, through
 * toCountSql, into a separate count query and its own map.
 */
package io.taltenor.common.util.jdbc.sql;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

@Getter
public class ParameterizedSql {

    private final String sql;
    private final Map<String, Object> namedParameters;

    public ParameterizedSql(InlineSql inlineSql) {
        StringBuilder sql = new StringBuilder();
        Map<String, Object> namedParameters = new HashMap<>();
        // The sequence starts at 1, and the top-level statement gets a null name. If the same key
        // is written twice, the HashMap keeps the later value.
        inlineSql.toSql(sql, null, new AtomicInteger(1), namedParameters::put);
        this.sql = sql.toString();
        this.namedParameters = namedParameters;
    }

    @Getter
    public static class Paged extends ParameterizedSql {

        private final String totalCountSql;
        private final Map<String, Object> totalCountNamedParameters;

        public Paged(InlineSql.Paged inlineSql) {
            super(inlineSql);
            StringBuilder totalCountSql = new StringBuilder();
            Map<String, Object> totalCountNamedParameters = new HashMap<>();
            inlineSql.toCountSql(totalCountSql, null, new AtomicInteger(1), totalCountNamedParameters::put);
            this.totalCountSql = totalCountSql.toString();
            this.totalCountNamedParameters = totalCountNamedParameters;
        }

    }

}
