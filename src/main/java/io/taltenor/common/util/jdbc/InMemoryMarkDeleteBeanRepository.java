/*
 * Wraps an InMemoryBeanRepository for tables where rows are deleted by setting deletedAt instead
 * of removing them. Active beans are served from the wrapped map. Deleted beans are selected with
 * deletedAt not null on every request, run through the same post processor and never cached.
 * Deletes become UPDATEs that stamp deletedAt, and optionally deletedBy, on rows whose deletedAt
 * is still null, then bump the shared counter. The wrapped repository's refresh leaves those rows
 * out when the bean maps a deletedAt column.
 */
package io.taltenor.common.util.jdbc;

import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.SqlUpdateBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Like {@link InMemoryBeanRepository}, with the exception that this class should be used when repo beans are being deleted by updating the row
 * in the db to have a value in its 'deletedAt' column, rather than physically deleted via a DELETE FROM query.  So as far at the logical flow goes,
 * the 'deleted' beans are actually getting queried from the db and then returned in memory on *EVERY* access.  Although performance ill effects are
 * avoided as active (un-deleted) beans are still getting cached.
 */
@Slf4j
public class InMemoryMarkDeleteBeanRepository<BEAN, ID> {

  /**
   * Holds the cache, and also supplies the template, mapper, metadata and post processor used
   * here.
   */
  private final InMemoryBeanRepository<BEAN, ID> inMemCacheRepo;
  /**
   * Called once for each delete to get the deletedAt value, through getDbTime.
   */
  private final Supplier<Instant> dbNowTime;

  //
  //   Factory
  //

  public interface Factory {
    <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(InMemoryBeanRepository<B, I> repo);

    <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(Class<B> type) throws NoSuchFieldException,
                                                                     IllegalAccessException,
                                                                     NoSuchMethodException;

    // use of this method is ill-advised given the potential to mess up the Version Table when the same underlying table gets used for different bean sets
    <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(OrmMetadata<B> ormMetadata, RowMapper<B> rowMapper);

    <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(Class<B> type,
                                               UnaryOperator<Collection<B>> postProcessor) throws NoSuchFieldException,
                                                                                                  IllegalAccessException,
                                                                                                  NoSuchMethodException;

    // use of this method is ill-advised given the potential to mess up the Version Table when the same underlying table gets used for different bean sets
    <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(OrmMetadata<B> ormMetadata,
                                               RowMapper<B> rowMapper,
                                               UnaryOperator<Collection<B>> postProcessor);
  }

  @Configuration
  public static class SpringConfiguration {

    /**
     * Every overload except the first builds the wrapped repository with
     * InMemoryBeanRepository.Factory, then wraps it through the first.
     */
    @Bean("InMemoryMarkDeleteBeanRepository.factory")
    public Factory factory(InMemoryBeanRepository.Factory inMemFactory, GeneralDatabaseRepository databaseUtil) {
      return new Factory() {
        @Override
        public <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(InMemoryBeanRepository<B, I> repo) {
          return inMemoryMarkDeleteBeanRepository(repo, databaseUtil);
        }

        @Override
        public <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(Class<B> type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
          return create(inMemFactory.create(type));
        }

        @Override
        public <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(OrmMetadata<B> ormMetadata, RowMapper<B> rowMapper) {
          return create(inMemFactory.create(ormMetadata, rowMapper));
        }

        @Override
        public <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(Class<B> type, UnaryOperator<Collection<B>> postProcessor) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
          return create(inMemFactory.create(type, postProcessor));
        }

        @Override
        public <B, I> InMemoryMarkDeleteBeanRepository<B, I> create(OrmMetadata<B> ormMetadata, RowMapper<B> rowMapper, UnaryOperator<Collection<B>> postProcessor) {
          return create(inMemFactory.create(ormMetadata, rowMapper, postProcessor));
        }
      };
    }

    @Bean
    @Scope("prototype")
    public <B, I> InMemoryMarkDeleteBeanRepository<B, I> inMemoryMarkDeleteBeanRepository(InMemoryBeanRepository<B, I> repo,
                                                                      GeneralDatabaseRepository databaseUtil) {
      return new InMemoryMarkDeleteBeanRepository<B, I>(repo,
          databaseUtil);
    }
  }

  //
  //   Class
  //

  public InMemoryMarkDeleteBeanRepository(InMemoryBeanRepository<BEAN, ID> inMemCacheRepo, GeneralDatabaseRepository databaseUtil) {
    this.inMemCacheRepo = inMemCacheRepo;
    this.dbNowTime = databaseUtil::getDbTime;
  }

  public long checkVersion() {
    return this.inMemCacheRepo.checkVersion();
  }

  public Set<BEAN> getAll() {
    return inMemCacheRepo.getAll();
  }

  public Map<ID, BEAN> getAllAsIdMap() {
    return inMemCacheRepo.getAllAsIdMap();
  }

  public Set<BEAN> find(Predicate<BEAN> filter) {
    return inMemCacheRepo.find(filter);
  }

  /**
   * A null isDeleted returns active and deleted beans together, TRUE only deleted ones, and FALSE
   * only cached active ones. find returns a new set, so addAll does not change the cache; a row
   * deleted after the last refresh can appear in both parts.
   */
  public Set<BEAN> find(@NotNull Predicate<BEAN> filter, @Nullable Boolean isDeleted) {
    if (isDeleted == null) {
      Set<BEAN> results = find(filter);
      results.addAll(findDeleted(filter));
      return results;
    } else {
      return Boolean.TRUE.equals(isDeleted) ? findDeleted(filter) : find(filter);
    }
  }

  public BEAN create(Object... args) {
    return inMemCacheRepo.create(args);
  }

  /**
   * Falls back to the database on a cache miss, so a deleted row, or an active one not yet loaded,
   * is still found.
   */
  public Optional<BEAN> getById(ID id) {
    Optional<BEAN> cachedBean = inMemCacheRepo.getById(id);
    if (cachedBean.isPresent())
      return cachedBean;

    Optional<BEAN> dbBean = inMemCacheRepo.getFromDB(id);
    if (!dbBean.isPresent()) {
      return Optional.empty();
    }
    // run the bean loaded from the db through the same post processor as the cached beans
    BEAN postProcessedBean = inMemCacheRepo.getPostProcessor().apply(Collections.singleton(dbBean.get())).iterator().next();
    return Optional.of(postProcessedBean);
  }

  public Set<BEAN> getAllDeleted() {
    // A null clause leaves deletedAt IS NOT NULL as the only condition.
    return findDeleted((WhereClause) null);
  }

  public Map<ID, BEAN> getAllDeletedAsIdMap() {
    // toMap throws IllegalStateException if two deleted rows share an id.
    return getAllDeleted().stream()
        .collect(Collectors.toMap(
            inMemCacheRepo.getOrmMetadata()::getId,
            Function.identity()
        ));
  }

  public Set<BEAN> findDeleted(Predicate<BEAN> filter) {
    // Loads every deleted row and filters in memory, so the cost grows with the number of deleted
    // rows.
    return getAllDeleted().stream().filter(filter).collect(Collectors.toSet());
  }

  public Set<BEAN> findDeleted(@Nullable WhereClause whereClause) {  // NOTE: null whereClause indicates *no other* whereClause

      final ParameterizedSql sql = SqlSelectBuilder.select(inMemCacheRepo.getOrmMetadata().getColumnNames(), inMemCacheRepo.getOrmMetadata().getComputedColumns())
              .from(inMemCacheRepo.getOrmMetadata().getTableName())
              .where(FlatWhere.all(
                      "deletedAt", Operators.isNotNull(),
                      "calling code constraint matches", whereClause))
              .build();
      log.trace("find-deleted: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());

      Collection<BEAN> deletedBeans = inMemCacheRepo.getJdbcTemplate().query(sql.getSql(), sql.getNamedParameters(), inMemCacheRepo.getRowMapper());
      log.trace("{} In-Memory (mark-deleted) Repository loaded {} deleted beans.  These will not be cached.", inMemCacheRepo.getOrmMetadata().getTableName(), deletedBeans.size());

      // Not added to the cache; each call queries again.
      return new HashSet<>(inMemCacheRepo.getPostProcessor().apply(deletedBeans));
  }

  @Transactional(propagation = Propagation.MANDATORY)  // enforce that a transaction already exists
  public Set<BEAN> selectForUpdate(WhereClause whereClause) {
    return inMemCacheRepo.selectForUpdate(whereClause);
  }

  @Transactional
  public void delete(BEAN bean) {
    // Marks the bean deleted without recording deletedBy.
    delete(bean, null);
  }

  @Transactional
  public void delete(BEAN bean, @Nullable UUID deletedBy) {

    Map<String, Object> valuesToSet = new HashMap<>();
    // One database timestamp per call, shared by every row the update touches.
    valuesToSet.put("deletedAt", dbNowTime.get());
    if (deletedBy != null)
      valuesToSet.put("deletedBy", deletedBy);

    // The deletedAt IS NULL guard keeps the first timestamp on a repeated delete and gives an
    // update count of 0, so the counter is not bumped.
    final ParameterizedSql sql = SqlUpdateBuilder.update(inMemCacheRepo.getOrmMetadata().getTableName())
        .set(valuesToSet)
        .where(FlatWhere.all(
            "deletedAt", Operators.isNull(),
            inMemCacheRepo.getOrmMetadata().getIdColumnName(), inMemCacheRepo.getOrmMetadata().getId(bean)))
        .build();
    log.trace("mark-deleted: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
    final int updateCount = inMemCacheRepo.getJdbcTemplate().update(sql.getSql(), sql.getNamedParameters());

    if (updateCount > 0)
      inMemCacheRepo.incrementDbVersion();
  }

  /**
   * Bulk form: every matching row not yet deleted gets the same timestamp, and the counter rises
   * at most once.
   */
  @Transactional
  public void delete(WhereClause whereClause, @Nullable UUID deletedBy) {

    Map<String, Object> valuesToSet = new HashMap<>();
    valuesToSet.put("deletedAt", dbNowTime.get());
    if (deletedBy != null)
      valuesToSet.put("deletedBy", deletedBy);

    final ParameterizedSql sql = SqlUpdateBuilder.update(inMemCacheRepo.getOrmMetadata().getTableName())
        .set(valuesToSet)
        .where(FlatWhere.all(
            "deletedAt", Operators.isNull(),
            "calling code constraint matches", whereClause))
        .build();

    log.trace("mark-deleted-where: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
    final int updateCount = inMemCacheRepo.getJdbcTemplate().update(sql.getSql(), sql.getNamedParameters());

    if (updateCount > 0)
      inMemCacheRepo.incrementDbVersion();
  }
}
