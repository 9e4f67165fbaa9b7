/*
 * Starts a Spring context with an embedded DataSource, a transaction manager and a
 * GeneralDatabaseRepository, and imports the configurations whose factories create in-memory
 * repositories. Two repositories from one factory act as two nodes: each serves reads from its own
 * cache and sees the other's writes only after a version check. The mark-delete repository keeps
 * deleted rows with who and when, and can still read them. The lock test runs a holder on a pool
 * thread and coordinates it with latches to show refusal while held and a quick grant after
 * release.
 */
package io.taltenor.common.util.jdbc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringJUnitConfig(JdbcSpringTest.Caller.class)
class JdbcSpringTest {
    /**
     * deletedAt and deletedBy are filled by the mark-delete repository when a row is deleted.
     */
    public record Gadget(UUID id, String name, Instant deletedAt, UUID deletedBy) {}

    /**
     * Supplies the beans the test autowires, with transaction management enabled; the two imported
     * configurations add the repository factories.
     */
    @Configuration
    @EnableTransactionManagement
    @Import({InMemoryBeanRepository.SpringConfiguration.class, InMemoryMarkDeleteBeanRepository.SpringConfiguration.class})
    static class Caller {
        @Bean
        DataSource dataSource() {
            return JdbcTestSupport.db();
        }

        @Bean
        PlatformTransactionManager transactionManager(DataSource dataSource) {
            return new DataSourceTransactionManager(dataSource);
        }

        @Bean
        GeneralDatabaseRepository generalDatabaseRepository(DataSource dataSource) {
            return new GeneralDatabaseRepository(dataSource);
        }
    }

    @Autowired
    InMemoryBeanRepository.Factory repositories;
    @Autowired
    InMemoryMarkDeleteBeanRepository.Factory markDeleteRepositories;
    @Autowired
    GeneralDatabaseRepository database;

    @Test
    void inMemoryRepositoriesFollowTheVersionTableAcrossNodes() throws Exception {
        // Both repositories share one database but keep separate caches, standing for two nodes.
        InMemoryBeanRepository<Gadget, UUID> node1 = repositories.create(Gadget.class);
        InMemoryBeanRepository<Gadget, UUID> node2 = repositories.create(Gadget.class);
        UUID id = UUID.randomUUID();
        Gadget created = node1.create("id", id, "name", "one");
        // node2's cache was filled before the insert, so it cannot see the new row yet.
        assertThat(node2.getById(id)).isEmpty(); // cached until the version is checked
        // After the static checkVersions call, node2 sees the row that node1 created.
        InMemoryBeanRepository.checkVersions();
        assertThat(node2.getById(id)).contains(created);
        assertThat(node2.find(g -> g.name().equals("one"))).containsExactly(created);
        node2.delete(created);
        // After node2's delete, both nodes report the same value from checkVersion, and node1's
        // cache no longer holds the id.
        assertThat(node1.checkVersion()).isEqualTo(node2.checkVersion());
        assertThat(node1.getAllAsIdMap()).doesNotContainKey(id);
    }

    @Test
    void markDeleteRepositorySoftDeletesAndReadsDeletedRowsFromTheDb() throws Exception {
        InMemoryMarkDeleteBeanRepository<Gadget, UUID> repo = markDeleteRepositories.create(Gadget.class);
        UUID id = UUID.randomUUID(), by = UUID.randomUUID();
        repo.create("id", id, "name", "two");
        // The version check loads the newly created row into the cache before it is read.
        repo.checkVersion();
        Gadget two = repo.getById(id).orElseThrow();
        // Deleting with a user id marks the row as deleted instead of removing it.
        repo.delete(two, by);
        repo.checkVersion();
        // The cached id map leaves out deleted rows, yet getById below still returns the row from
        // the database.
        assertThat(repo.getAllAsIdMap()).doesNotContainKey(id);
        Gadget deleted = repo.getById(id).orElseThrow();
        assertThat(deleted.deletedBy()).isEqualTo(by);
        // deletedAt is compared with the database clock, allowing one minute of slack.
        assertThat(deleted.deletedAt()).isCloseTo(database.getDbTime(), within(1, ChronoUnit.MINUTES));
        // Passing true makes find include deleted rows.
        assertThat(repo.find(g -> g.id().equals(id), true)).containsExactly(deleted);
        assertThat(repo.getAllDeletedAsIdMap()).containsKey(id);
    }

    @Test
    @Timeout(60)
    void namedLockKeepsASecondCallerOutAndIsFreeRightAfterRelease() throws Exception {
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // The holder takes "job", signals through held, then blocks until release opens.
        // applyWithLock wraps the supplier's result in an Optional, which is why holder ends with
        // Optional.of(true).
        CompletableFuture<?> holder = CompletableFuture.supplyAsync(() -> database.applyWithLock("job", 100, () -> {
            held.countDown();
            return await(release);
        }));
        assertThat(held.await(10, TimeUnit.SECONDS)).isTrue();
        // While the holder has the lock, the second supplier runs instead, so the result holds
        // "refused".
        assertThat(database.applyWithLock("job", 1500, () -> "second", () -> "refused")).contains("refused");
        // doWithLock returns null when it cannot get the lock within a zero timeout.
        assertThat(database.doWithLock("job", 0, () -> "second")).isNull();
        release.countDown();
        assertThat(holder.get()).isEqualTo(Optional.of(true));

        long start = System.nanoTime();
        // The long timeout must not be waited out: taking the lock right after release has to
        // finish within 5 seconds.
        assertThat(database.applyWithLock("job", 20_000, () -> "again")).contains("again");
        assertThat(Duration.ofNanos(System.nanoTime() - start)).isLessThan(Duration.ofSeconds(5));
    }

    /**
     * This turns InterruptedException into an unchecked exception so it can run inside a supplier
     * lambda. It returns false if the latch is not opened within 30 seconds.
     */
    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
