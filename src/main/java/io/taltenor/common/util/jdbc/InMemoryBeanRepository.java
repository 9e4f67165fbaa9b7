/*
 * Keeps a table's rows in memory as a map keyed by id, and reloads that map whenever a per-table
 * counter in VersionNumberTableMeta is higher than the version this instance last loaded. init
 * makes sure the counter row exists, adds the instance to a static registry and loads the first
 * snapshot. checkVersion and the static checkVersions compare counters and call refresh, which
 * selects the rows, runs the post processor and swaps in a new map. create and delete write
 * straight to the database and bump the counter, so the map catches up only at a later version
 * check.
 */
package io.taltenor.common.util.jdbc;

import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.SqlDeleteBuilder;
import io.taltenor.common.util.jdbc.sql.SqlInsertBuilder;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Attempts to optimize very frequently queried but infrequently changed bean data from being queried from the db to
 * instead be stored in memory for faster access.
 * <p></p>
 * Instances of this class should be made using a {@link Factory}. The VersionNumberTableMeta table they need is
 * created by the resource io/taltenor/common/util/jdbc/VersionNumberTableMeta.sql.
 * <p></p>
 * Note: Cache does not support deep copying objects.  So any mutation actions performed on cached objects
 * will actually be mutating the cache!
 * @param <BEAN> the type of the cached beans
 * @param <ID> the type of the bean ids
 */
@Slf4j
public class InMemoryBeanRepository<BEAN, ID> {

  /**
   * Registry of every initialized repository, which checkVersions walks. Each instance adds itself
   * in init, and nothing here removes it. A concurrent set, so a repository can register while
   * another thread walks it.
   */
  private static final Set<InMemoryBeanRepository<?, ?>> allInMemoryBeanRepositories = ConcurrentHashMap.newKeySet();

  /**
   * Package-level getters let InMemoryMarkDeleteBeanRepository run its own queries with the same
   * template, mapper, metadata and post processor.
   */
  @Getter(AccessLevel.PACKAGE)
  private final NamedParameterJdbcTemplate jdbcTemplate;
  @Getter(AccessLevel.PACKAGE)
  private final RowMapper<BEAN> rowMapper;
  @Getter(AccessLevel.PACKAGE)
  private final OrmMetadata<BEAN> ormMetadata;
  @Getter(AccessLevel.PACKAGE)
  private final UnaryOperator<Collection<BEAN>> postProcessor;

  /**
   * Worked out once from the mapped column names, using an exact, case-sensitive match on
   * "deletedAt"; refresh uses it to decide whether to select only rows whose deletedAt is null.
   */
  private final boolean deletedAtPropertyExists;

  /**
   * Always replaced as a whole map, never changed in place, so a reader holding the previous map
   * keeps a consistent snapshot. Volatile, so readers see each new map whole.
   */
  private volatile Map<ID, BEAN> beansById = Collections.emptyMap();
  /**
   * Starts at -1, below the 1 that init inserts, so the first check (db 1 > local -1) always
   * loads. After that it holds the db version read at the start of the last refresh.
   */
  private volatile long version = -1;

  public InMemoryBeanRepository(DataSource dataSource,
                                OrmMetadata<BEAN> ormMetadata,
                                RowMapper<BEAN> rowMapper,
                                UnaryOperator<Collection<BEAN>> postProcessor) {

    this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

    this.rowMapper = rowMapper;
    this.ormMetadata = ormMetadata;
    this.postProcessor = postProcessor;

    this.deletedAtPropertyExists = ormMetadata.getColumnNames().contains("deletedAt");
  }

  @PostConstruct
  public void init() {

    // ensure that a version row exists for this table
    this.jdbcTemplate.update("INSERT IGNORE INTO VersionNumberTableMeta (tableName, version) VALUES " +
        "( :tableName , 1 )", Collections.singletonMap("tableName", this.ormMetadata.getTableName()));

    // Registering before the first load lets checkVersions see this instance even if that load
    // throws.
    allInMemoryBeanRepositories.add(this);

    checkVersion();
  }

  /**
   * Reads every table's counter in one query and refreshes each registered repository whose
   * counter has moved ahead. It returns at once when nothing is registered.
   */
  @Transactional(propagation = Propagation.NEVER)
  public static void checkVersions() {

    if (allInMemoryBeanRepositories.isEmpty())
      return;

    // The template of whichever instance the iterator yields first runs the single query that
    // serves every repository.
    Map<String, Long> allDbVersions = allInMemoryBeanRepositories.iterator().next().getAllDbVersions();
    log.trace("Checked all DB Versions for In-Memory Repositories: {}", allDbVersions);

    allInMemoryBeanRepositories.forEach(inMemRepo -> {

      // Null when the table has no counter row; that repository is then skipped rather than
      // failing the loop.
      final Long dbVersion = allDbVersions.get(inMemRepo.ormMetadata.getTableName());
      if (dbVersion != null)
        inMemRepo.checkDbVersion(dbVersion);
    });
  }

  /**
   * Matches the table name case-insensitively. If several instances share the table, findAny
   * checks only one of them. It throws IllegalStateException when none is registered.
   */
  @Transactional(propagation = Propagation.NEVER)  // just in case, let's keep this outside of any declarative transactions
  public static long checkVersion(String tableName) {
    Optional<InMemoryBeanRepository<?, ?>> optRepository = allInMemoryBeanRepositories.stream()
        .filter(repo -> repo.ormMetadata.getTableName().equalsIgnoreCase(tableName))
        .findAny();
    return optRepository.orElseThrow(IllegalStateException::new).checkVersion();
  }

  @Transactional(propagation = Propagation.NEVER)  // just in case, let's keep this outside of any declarative transactions
  public long checkVersion() {
    return checkDbVersion(getDbVersion());
  }

  /**
   * queryForObject needs exactly one row; init's insert supplies it.
   */
  private long getDbVersion() {
    return jdbcTemplate.queryForObject("SELECT version FROM VersionNumberTableMeta WHERE tableName = :tableName",
        Collections.singletonMap("tableName", this.ormMetadata.getTableName()),
        Long.class);
  }

  /**
   * Builds a map from table name to counter, reading the columns by position in SELECT order.
   */
  private Map<String, Long> getAllDbVersions() {

    final ResultSetExtractor<Map<String, Long>> rse = rs -> {

      final Map<String, Long> allDbVersions = new HashMap<>();

      while (rs.next())
        allDbVersions.put(rs.getString(1), rs.getLong(2));

      return allDbVersions;
    };

    return this.jdbcTemplate.query("SELECT tableName, version FROM VersionNumberTableMeta", rse);
  }

  private long checkDbVersion(long dbVersion) {

    // Reads the volatile field once, so the comparison and the log use the same value.
    final long localVersion = this.version;
    // Only a strictly higher db version triggers a load. For example, local 3 and db 4 refreshes,
    // while local 4 and db 4 returns 4 without a query. The value returned is the version refresh
    // read, which can be above dbVersion.
    if (dbVersion > localVersion) {
      log.trace("{} In-Memory Repository version {} is older than the db's version {}.  Performing refresh...",
          this.ormMetadata.getTableName(), localVersion, dbVersion);
      return refresh();
    }
    log.trace("{} In-Memory Repository version {} is equal to or newer the db's version {}.  No refresh needed.",
        this.ormMetadata.getTableName(), localVersion, dbVersion);
    return localVersion;
  }

  /**
   * Bumps the shared counter, so every instance on this table, this one included, reloads at its
   * next check. The local map is not touched here.
   */
  void incrementDbVersion() {
    log.trace("{} In-Memory Repository incrementing db version ...", this.ormMetadata.getTableName());
    this.jdbcTemplate.update("UPDATE VersionNumberTableMeta SET version = version+1 WHERE tableName = :tableName",
        Collections.singletonMap("tableName", this.ormMetadata.getTableName()));
  }

  /**
   * Synchronized, so two checks on one instance never load at the same time. The version is read
   * before the rows, so if a write lands in between (read 5, counter becomes 6), the map is stored
   * as 5 and the next check against 6 loads again.
   */
  private synchronized long refresh() {

    Long dbVersion = getDbVersion();

    log.trace("{} In-Memory Repository loading db version {} ...", this.ormMetadata.getTableName(), dbVersion);
    final ParameterizedSql sql = SqlSelectBuilder.select(ormMetadata.getColumnNames(), ormMetadata.getComputedColumns())
            .from(ormMetadata.getTableName())
            .where(FlatWhere.column("deletedAt", deletedAtPropertyExists ? Operators.isNull() : null))
            .build();
    log.trace("(refresh) getAll: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
    Collection<BEAN> beans = jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), rowMapper);

    // The post processor sees the whole loaded collection and may replace it, so the ids come from
    // its output.
    beans = postProcessor.apply(beans);

    // Collectors.toMap throws IllegalStateException on a duplicate id; the old map and version
    // then stay in place, because nothing is assigned before this line.
    final Map<ID, BEAN> newBeansById = beans.stream().collect(Collectors.toMap(ormMetadata::getId, Function.identity()));

    log.trace("{} In-Memory Repository loaded {} beans, marking as db version {}",
        this.ormMetadata.getTableName(), newBeansById.size(), dbVersion);

    // The map is published before the version, so a thread that sees the new version never skips a
    // reload while the old map is still in place.
    this.beansById = newBeansById;
    return this.version = dbVersion;
  }

  /**
   * Looks only in the current snapshot, and returns the cached instance itself.
   */
  public Optional<BEAN> getById(ID id) {
    return Optional.ofNullable(beansById.get(id));
  }

  public Set<BEAN> getAll() {
    // The copied set is detached from the snapshot, but its elements are the shared cached beans.
    // Beans that are equal to each other collapse into one.
    return new HashSet<>(beansById.values());
  }

  public Map<ID, BEAN> getAllAsIdMap() {
    // The snapshot is replaced rather than changed, so this view keeps showing the map as it was
    // at the time of the call.
    return Collections.unmodifiableMap(beansById);
  }

  public Set<BEAN> find(Predicate<BEAN> filter) {
    return beansById.values()
            .stream()
            .filter(filter)
            .collect(Collectors.toSet());
  }

  /**
   * Bypasses the map and any deletedAt filter, and does not run the post processor.
   */
  Optional<BEAN> getFromDB(ID id) { // not public, as it does not check if bean is present and un-deleted - to honor intent of this class
    ParameterizedSql sql = SqlSelectBuilder.select(ormMetadata.getColumnNames(), ormMetadata.getComputedColumns())
            .from(ormMetadata.getTableName())
            .where(FlatWhere.column(ormMetadata.getIdColumnName(), id))
            .build();
    log.trace("getById: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
    return RepositoryUtil.oneOrEmpty(jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), rowMapper));
  }

  /**
   * Locks the matching rows until the caller's transaction ends. Like getFromDB, it bypasses the
   * map, but it does run the post processor.
   */
  @Transactional(propagation = Propagation.MANDATORY)  // enforce that a transaction already exists
  public Set<BEAN> selectForUpdate(WhereClause whereClause) {
    final ParameterizedSql sql = SqlSelectBuilder.select(ormMetadata.getColumnNames(), ormMetadata.getComputedColumns())
        .from(ormMetadata.getTableName())
        .where(whereClause)
        .forUpdate()
        .build();

    log.trace("select for update: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
    return new HashSet<>(postProcessor.apply(jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), rowMapper)));
  }

  @Transactional
  public BEAN create(Object... args) {

    final Map<String, Object> namedParameters = new HashMap<>();

    // args alternate name and value, so create("id", 7, "name", "x") gives {id=7, name=x}. With an
    // odd count, args[i + 1] throws ArrayIndexOutOfBoundsException, and a repeated name keeps its
    // last value.
    for(int i = 0; i < args.length; i += 2) {
      String name = args[i].toString();
      Object value = args[i + 1];
      namedParameters.put(name, value);
    }

    // The key must equal the id column name exactly. The cast is unchecked.
    final ID id = (ID) namedParameters.get(this.ormMetadata.getIdColumnName());
    if(id == null)
      throw new IllegalStateException("Missing id property.");

    final ParameterizedSql sql = SqlInsertBuilder.insertInto(ormMetadata.getTableName())
            .values(namedParameters)
            .build();

    log.trace("create: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());

    // RepositoryUtil.getAfterUpdate receives the insert count, getFromDB and the id, and produces
    // the returned bean.
    BEAN result = RepositoryUtil.getAfterUpdate(jdbcTemplate.update(sql.getSql(), sql.getNamedParameters()), this::getFromDB, () -> id);

    // The new bean stays out of the map until a later version check reloads it.
    incrementDbVersion();

    return result;
  }

  @Transactional
  public void delete(BEAN bean) {
    final ParameterizedSql sql = SqlDeleteBuilder.deleteFrom(ormMetadata.getTableName())
            .where(FlatWhere.column(ormMetadata.getIdColumnName(), ormMetadata.getId(bean)))
            .build();
    log.trace("delete: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
    final int updateCount = jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());

    // The counter is bumped only when a row was removed, so deleting a missing bean forces no
    // reloads.
    if (updateCount > 0)
      incrementDbVersion();
  }

  @Transactional
  public void delete(WhereClause whereClause) {
    final ParameterizedSql sql = SqlDeleteBuilder.deleteFrom(ormMetadata.getTableName())
        .where(whereClause)
        .build();
    log.trace("delete where: sql='{}' with parameters={}", sql.getSql(), sql.getNamedParameters());
    final int updateCount = jdbcTemplate.update(sql.getSql(), sql.getNamedParameters());

    if (updateCount > 0)
      incrementDbVersion();
  }

  //
  //   Factory
  //

  public interface Factory {

    <B, I> InMemoryBeanRepository<B, I> create(Class<B> type) throws NoSuchFieldException,
                                                                     IllegalAccessException,
                                                                     NoSuchMethodException;
    // use of this method is ill-advised given the potential to mess up the Version Table when the same underlying table gets used for different bean sets
    <B, I> InMemoryBeanRepository<B, I> create(OrmMetadata<B> ormMetadata, RowMapper<B> rowMapper);

    <B, I> InMemoryBeanRepository<B, I> create(Class<B> type,
                                               UnaryOperator<Collection<B>> postProcessor) throws NoSuchFieldException, 
                                                                                              IllegalAccessException,
                                                                                              NoSuchMethodException;
    // use of this method is ill-advised given the potential to mess up the Version Table when the same underlying table gets used for different bean sets
    <B, I> InMemoryBeanRepository<B, I> create(OrmMetadata<B> ormMetadata,
                                               RowMapper<B> rowMapper,
                                               UnaryOperator<Collection<B>> postProcessor);
  }

  @Configuration
  public static class SpringConfiguration {

    /**
     * Each create overload forwards to inMemoryBeanRepository, defaulting the post processor to
     * UnaryOperator.identity() and, for a Class, building the metadata and mapper from its
     * constructor.
     */
    @Bean("InMemoryBeanRepository.factory")
    public Factory factory(DataSource dataSource, GeneralDatabaseRepository databaseUtil) {
      return new Factory() {
        @Override
        public <B, I> InMemoryBeanRepository<B, I> create(Class<B> type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
          return inMemoryBeanRepository(dataSource,
              OrmMetadata.fromConstructor(type),
              BeanConstructorRowMapper.from(type),
              UnaryOperator.identity());
        }

        @Override
        public <B, I> InMemoryBeanRepository<B, I> create(OrmMetadata<B> ormMetadata, RowMapper<B> rowMapper) {
          return inMemoryBeanRepository(dataSource,
              ormMetadata,
              rowMapper,
              UnaryOperator.identity());
        }

        @Override
        public <B, I> InMemoryBeanRepository<B, I> create(Class<B> type, UnaryOperator<Collection<B>> postProcessor) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
          return inMemoryBeanRepository(dataSource,
              OrmMetadata.fromConstructor(type),
              BeanConstructorRowMapper.from(type),
              postProcessor);
        }

        @Override
        public <B, I> InMemoryBeanRepository<B, I> create(OrmMetadata<B> ormMetadata, RowMapper<B> rowMapper, UnaryOperator<Collection<B>> postProcessor) {
          return inMemoryBeanRepository(dataSource,
              ormMetadata,
              rowMapper,
              postProcessor);
        }
      };
    }

    @Bean
    @Scope("prototype")
    public <B, I> InMemoryBeanRepository<B, I> inMemoryBeanRepository(DataSource dataSource,
                                                                      OrmMetadata<B> ormMetadata,
                                                                      RowMapper<B> rowMapper,
                                                                      UnaryOperator<Collection<B>> postProcessor) {
      return new InMemoryBeanRepository<B, I>(dataSource,
          ormMetadata,
          rowMapper,
          postProcessor);
    }
  }
}
