package io.taltenor.common.util.jdbc;

import io.taltenor.common.util.jdbc.orm.BeanRelationalMapping;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.SqlDeleteBuilder;
import io.taltenor.common.util.jdbc.sql.SqlInsertBuilder;
import io.taltenor.common.util.jdbc.sql.SqlUpdateBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generic data access for one bean type. Every statement takes its table, id column, select and
 * row mapper from the given BeanRelationalMapping.
 */
@Slf4j
public class StandardRepository<BEAN, ID> {

	private final BeanRelationalMapping<BEAN, ID> beanMapping;
	private final NamedParameterJdbcTemplate jdbcTemplate;

	public StandardRepository(BeanRelationalMapping<BEAN, ID> beanMapping, DataSource dataSource) {
		this.beanMapping = beanMapping;
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	// Read

	/**
	 * Gets the bean with the given id.
	 *
	 * @param id
	 * @return the bean with the given id or {@link Optional#empty()} if not found
	 */
	public Optional<BEAN> getById(final ID id) {
		return getBy(FlatWhere.column(beanMapping.getIdColumnName(), id));
	}

	/**
	 *
	 * @param whereClause
	 * @return the identified bean or {@link Optional#empty()} if not found
	 * @apiNote This is a helper for when you know you only expect to get one result
	 */
	public Optional<BEAN> getBy(final WhereClause whereClause) {
		final var sql = beanMapping.getSelect()
				.where(whereClause)
				.build();
		log.trace("sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
		// RepositoryUtil.oneOrEmpty receives every row the where clause matches, so the clause
		// should identify at most one row.
		return RepositoryUtil.oneOrEmpty(jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), beanMapping.getRowMapper()));
	}

	/**
	 * @return all beans
	 */
	public Set<BEAN> getAll() {
		// Rows are collected into a HashSet, so beans that are equal by equals() collapse into one
		// and row order is lost.
		return new HashSet<>(find(null, null, false).getContent());
	}

	/**
	 *
	 * @return all beans
	 */
	public Page<BEAN> getAll(final Pageable pageable) {
		return find(null, pageable, false);
	}

	/**
	 * @return all beans by id
	 */
	public Map<ID, BEAN> getAllAsIdMap() {
		// Collectors.toMap throws IllegalStateException if two beans report the same id.
		return find(null, null, false).stream()
				.collect(Collectors.toMap(beanMapping::getIdValueFromBean, Function.identity()));
	}

	/**
	 * @param filter for Java-level filtering.  Inefficient.
	 * @return all beans matching the filter
	 */
	public Set<BEAN> find(final Predicate<BEAN> filter) {
		// Every row is loaded and mapped before the predicate runs; nothing is filtered in SQL.
		return getAll().stream().filter(filter).collect(Collectors.toSet());
	}

	/**
	 * Executes the query specified by the given where clause.  This class inherits the select clause from it's repository mapping definition.
	 * @param whereClause
	 * @return The beans from the query.
	 */
	public Set<BEAN> find(final WhereClause whereClause) {
		return new HashSet<>(find(whereClause, null, false).getContent());
	}

	/**
	 * Executes the query specified by the given where clause.  This class inherits the select clause from it's repository mapping definition.
	 * @param whereClause optional where clause; null implies all
	 * @param pageable optional page; null implies all
	 * @return The beans from the query.
	 */
	public Page<BEAN> find(@Nullable final WhereClause whereClause, @Nullable final Pageable pageable) {
		return find(whereClause, pageable, false);
	}

	/**
	 * @param whereClause
	 * @return All elements matched by the given whereClause.  Must only be called from within an existing transaction.
	 */
	public Set<BEAN> selectForUpdate(final WhereClause whereClause) {
		return new HashSet<>(find(whereClause, null, true).getContent());
	}

	/**
	 * @param whereClause optional where clause; null implies all
	 * @return The elements matched by the given whereClause; all of them when pageable is null, else the requested page.
	 */
	private Page<BEAN> find(@Nullable final WhereClause whereClause, @Nullable final Pageable pageable, final boolean forUpdate) {
		final var baseSelect = beanMapping.getSelect()
				.where(whereClause);

		ParameterizedSql sql = null;
		if(pageable == null) {
			// The row lock is only added on the unpaged path. selectForUpdate always passes a null
			// pageable, so it always takes this branch.
			sql = forUpdate ? baseSelect.forUpdate().build() : baseSelect.build();
		} else {
			sql = baseSelect.paginateBy(pageable).build();
		}
		log.trace("sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
		final var content = this.jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), beanMapping.getRowMapper());
		if(pageable == null) {
			// Unpaged results form a single page whose total equals the row count.
			return new PageImpl<>(content, Pageable.unpaged(), content.size());
		} else {
			// Relies on paginateBy producing a ParameterizedSql.Paged; any other result fails here
			// with ClassCastException.
			final var pagedSql = (ParameterizedSql.Paged)sql;
			// The total comes from a second query, so it can differ from the page content if rows
			// change between the two queries outside a transaction.
			final var total = jdbcTemplate.queryForObject(pagedSql.getTotalCountSql(), pagedSql.getTotalCountNamedParameters(), Integer.class);
			return new PageImpl<>(content, pageable, total);
		}
	}

	// Create

	/**
	 * It is assumed that this method is called from within an existing transaction.
 	 * @param args property name/value pairs.  The id must be included.
	 * @return The newly inserted bean.
	 */
	public BEAN create(final Object... args) {
		// Pairs are checked before any SQL runs, e.g. ("id", x, "name") has three arguments and is
		// rejected.
		if(args.length % 2 != 0) { throw new IllegalStateException("Invalid 'create' arguments.  Expected an even number of arguments, such that arg[i] is a column name and arg[i+1] is the value to insert."); }
		final Map<String, Object> namedParameters = new HashMap<>();
		for(var i = 0; i < args.length; i = i + 2) {
			// Names come from toString(); a repeated name keeps its last value.
			final var name = args[i].toString();
			final var value = args[i+1];
			namedParameters.put(name, value);
		}
		// The id must be passed under the exact id column name, or creation stops here.
		final ID id = (ID)namedParameters.get(beanMapping.getIdColumnName());
		if(id == null) { throw new IllegalStateException("Missing id property."); }

		final var sql = SqlInsertBuilder.insertInto(beanMapping.getTableName())
				.values(namedParameters)
				.build();
		log.trace("sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
		// The insert's update count and a re-read by this id are handed to
		// RepositoryUtil.getAfterUpdate.
		return RepositoryUtil.getAfterUpdate(jdbcTemplate.update(sql.getSql(), sql.getNamedParameters()), this::getById, () -> id);
	}

	// Update

	/**
	 * @param bean the bean with the updates
	 * @param updateNameValuePairs a variable list of name/value pairs
	 * @return The updated bean.
	 */
	public BEAN updateOne(final BEAN bean, final Object... updateNameValuePairs) {
		return updateOneWhere(bean, null, updateNameValuePairs);
	}

	/**
	 *
	 * @param bean
	 * @param updatePairs - consecutive column name/value pairs to update.
	 * @return the re-read bean after a single-row update, otherwise the given bean
	 * @throws IllegalStateException if more than one row is updated
	 */
	public BEAN updateOneWhere(@NotNull final BEAN bean, @Nullable final WhereClause where, final Object... updatePairs) {
		// With no pairs no SQL runs and the given bean is returned without a re-read.
		if(updatePairs == null || updatePairs.length == 0) { return bean; }
		if(updatePairs.length % 2 != 0) { throw new IllegalStateException("Invalid var-arg; expected an even set of name value pairs."); }

		final Map<String, Object> setParameters = new HashMap<>();
		for(var i = 0; i < updatePairs.length; i = i + 2) {
			setParameters.put(updatePairs[i].toString(), updatePairs[i+1]);
		}

		// The id comes from the given bean, not from the pairs. If the pairs change the id column,
		// the re-read below uses the old id and throws.
		final ID id = beanMapping.getIdValueFromBean(bean);

		final var sql = SqlUpdateBuilder.update(beanMapping.getTableName())
				.set(setParameters)
				.where(FlatWhere.all(beanMapping.getIdColumnName(), id, "update conditional on where clause:", where))
				.build();
		log.trace("sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
		final var updateCount = jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());
		// The update has already executed when this throws; undoing it depends on the caller's
		// transaction.
		if(updateCount > 1) {
			log.warn("An attmept to update {} has resulted in an update count of {}.  Exactly one was expected.", bean, updateCount);
			throw new IllegalStateException("Too many rows updated!");
		}

		// After a single-row update, re-read the row so the caller gets the stored state.
		if(updateCount == 0) { return bean; } // A zero-update.  Just return what was passed in.
		final var result = getById(id).orElse(null);
		if(result == null) { throw new IllegalStateException("Failed to get " + bean + " which we just updated!?!"); }
		return result;
	}

	public int updateMultiple(final WhereClause where, final Object... updateNameValuePairs) {
		if(where == null) { throw new IllegalArgumentException("Update of ALL rows not allowed (where clause is null.)"); }
		if(updateNameValuePairs.length % 2 != 0) { throw new IllegalStateException("Invalid var-arg; expected an even set of name value pairs."); }
		final Map<String, Object> setParameters = new HashMap<>();
		for(var i = 0; i < updateNameValuePairs.length; i = i + 2) {
			setParameters.put(updateNameValuePairs[i].toString(), updateNameValuePairs[i+1]);
		}
		final var sql = SqlUpdateBuilder.update(beanMapping.getTableName())
				.set(setParameters)
				.where(where)
				.build();
		log.trace("sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
		return jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());
	}

	// Delete

	public void delete(final BEAN bean) {
		delete(FlatWhere.column(beanMapping.getIdColumnName(), beanMapping.getIdValueFromBean(bean)));
	}

	public void delete(final WhereClause whereClause) {
		if(whereClause == null) { throw new IllegalArgumentException("null whereClause not allowed; implies delete of all rows."); }
		final var sql = SqlDeleteBuilder.deleteFrom(beanMapping.getTableName())
				.where(whereClause)
				.build();
		log.trace("sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
		jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());
	}

	/**
	 * Marks the bean deleted by setting deletedAt, and deletedBy when given, unless it is already marked.
	 */
	@Transactional
	public void delete(final BEAN bean, @Nullable final UUID deletedBy) {
		delete(FlatWhere.column(beanMapping.getIdColumnName(), beanMapping.getIdValueFromBean(bean)), deletedBy);
	}

	@Transactional
	public void delete(final WhereClause whereClause, @Nullable final UUID deletedBy) {
		final Map<String, Object> valuesToSet = new HashMap<>();
		valuesToSet.put("deletedAt", Operators.NOW()); // the database clock, as InMemoryMarkDeleteBeanRepository uses
		if(deletedBy != null) { valuesToSet.put("deletedBy", deletedBy); }
		final var sql = SqlUpdateBuilder.update(beanMapping.getTableName())
				.set(valuesToSet)
				.where(FlatWhere.all("deletedAt", Operators.isNull(), "calling code constraint matches", whereClause))
				.build();
		log.trace("sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
		jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());
	}

	// Read Deleted (where applicable)

	public Set<BEAN> getAllDeleted() {
		return findDeleted((WhereClause) null);
	}

	public Map<ID, BEAN> getAllDeletedAsIdMap() {
		return getAllDeleted().stream()
				.collect(Collectors.toMap(beanMapping::getIdValueFromBean, Function.identity()));
	}

	public Set<BEAN> findDeleted(final Predicate<BEAN> filter) {
		return getAllDeleted().stream().filter(filter).collect(Collectors.toSet());
	}

	public Set<BEAN> findDeleted(@Nullable final WhereClause whereClause) {
		return find(FlatWhere.all("deletedAt", Operators.isNotNull(), "calling code constraint matches", whereClause));
	}

	public BeanRelationalMapping<BEAN, ID> getBeanRelationalMapping() {
		return beanMapping;
	}

}
