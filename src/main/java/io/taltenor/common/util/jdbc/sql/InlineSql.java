/*
 * Contract for clause objects that append their own SQL fragment to a shared buffer, drawing from
 * a counter and reporting each parameter to a sink by key; Paged adds a count-query form.
 */
package io.taltenor.common.util.jdbc.sql;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

interface InlineSql {
    void toSql(
            final StringBuilder sqlOut,
            final String tableAlias,
            final AtomicInteger paramIdCounter,
            final BiConsumer<String, Object> keyedParamSink);

    interface Paged extends InlineSql {
        void toCountSql(
                final StringBuilder sqlOut,
                final String tableAlias,
                final AtomicInteger paramIdCounter,
                final BiConsumer<String, Object> keyedParamSink);
    }
}
