package io.taltenor.common.util.jdbc.orm;

import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;

import org.springframework.jdbc.core.RowMapper;

/**
 * Describes how one bean type maps to a table. StandardRepository uses getIdColumnName both as the
 * key for create arguments and in the update condition, so it must match the column name exactly.
 */
public interface BeanRelationalMapping<BEAN, ID> {
	/**
	 *
	 * @return the canonical bean type for this mapping definition
	 */
	public Class<BEAN> getBeanType();
	/**
	 *
	 * @return the repository (database table) name
	 */
	public String getTableName();
	/**
	 *
	 * @return the name of the primary key column.
	 */
	public String getIdColumnName();
	/**
	 *
	 * @return the name of the parent key column.
	 */
	public String getParentIdColumnName();
	/**
	 *
	 * @return the name of the owner identity id column.
	 */
	public String getOwnerIdentityIdColumnName();
	/**
	 *
	 * @param bean
	 * @return the value of the id property (column) for the given bean.
	 */
	public ID getIdValueFromBean(final BEAN bean);
	/**
	 *
	 * @return the select statement for the canonical bean.
	 */
	public SqlSelectBuilder.Where getSelect();
	/**
	 *
	 * @return the canonical row mapper for the bean.  This may be specific to a "select" and if so, can/should be see client side and shared.
	 */
	public RowMapper<BEAN> getRowMapper();
}
