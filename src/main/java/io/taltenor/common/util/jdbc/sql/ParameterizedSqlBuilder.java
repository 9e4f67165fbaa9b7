package io.taltenor.common.util.jdbc.sql;

public interface ParameterizedSqlBuilder {

    /**
     * Builds the final ParameterizedSql object, ready for execution.
     */
    ParameterizedSql build();

    interface Select extends ParameterizedSqlBuilder {}

    /**
     * This does not extend ParameterizedSqlBuilder, so a paged select cannot be passed where a
     * plain builder is expected.
     */
    interface PagedSelect {

        /**
         * Builds the final ParameterizedSql object and count query. ready for execution.
         */
        ParameterizedSql.Paged build();

    }

}
