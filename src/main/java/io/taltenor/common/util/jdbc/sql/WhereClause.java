/*
 * Marker type with no methods; SqlUpdateBuilder.where also requires the instance to be an
 * InlineSql.
 */
package io.taltenor.common.util.jdbc.sql;

public interface WhereClause {

}
