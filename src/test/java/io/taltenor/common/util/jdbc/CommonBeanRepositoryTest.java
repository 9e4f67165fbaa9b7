/*
 * Exercises CommonBeanRepository on a fresh embedded database seeded with three widgets by repo().
 * The first test runs reads, counts, paged and sorted finds, then updates and deletes in a fixed
 * order, and each later assertion depends on the rows the earlier calls changed. The second test
 * holds row locks in a transaction on the test thread and probes them from pool threads. It then
 * checks the SQL text produced for the shared-lock variants through the message of the exception
 * they throw.
 */
package io.taltenor.common.util.jdbc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class CommonBeanRepositoryTest {
    public record Widget(UUID id, String name, int qty) {}

    private final DataSource ds = JdbcTestSupport.db();
    /**
     * UUID(0, n) gives ids that ascend a < b < c, so the expected orders below can be read
     * straight off n.
     */
    private final UUID a = new UUID(0, 1), b = new UUID(0, 2), c = new UUID(0, 3);

    /**
     * JUnit builds a new test instance per method, so ds and the three seeded rows are fresh for
     * each test that calls this.
     */
    private CommonBeanRepository<Widget, UUID> repo() throws Exception {
        CommonBeanRepository<Widget, UUID> repo = new CommonBeanRepository<>(ds, Widget.class);
        // ids ascend while names descend, so a page sorted by name differs from one in id order
        repo.create("id", a, "name", "c", "qty", 1);
        repo.create("id", b, "name", "b", "qty", 2);
        repo.create("id", c, "name", "a", "qty", 2);
        return repo;
    }

    @Test
    void crudAndPagedSortedFind() throws Exception {
        CommonBeanRepository<Widget, UUID> repo = repo();
        Widget wa = repo.getById(a).orElseThrow();
        assertThat(wa).isEqualTo(new Widget(a, "c", 1));
        // getBy yields an Optional; name "a" was given to id c, not to id a.
        assertThat(repo.getBy(FlatWhere.column("name", "a"))).map(Widget::id).contains(c);
        assertThat(repo.count(FlatWhere.column("qty", 2))).isEqualTo(2);
        // Operators.gt(1) builds a qty > 1 condition, which leaves out a because its qty is 1.
        assertThat(repo.find(FlatWhere.column("qty", Operators.gt(1)))).extracting(Widget::id).containsOnly(b, c);

        // Sorted by name, the rows run c("a"), b("b"), a("c"), so page 0 of size 2 holds "a" and
        // "b". The total counts all 3 matches, not just the page.
        var page = repo.find(FlatWhere.column("qty", Operators.gt(0)), PageRequest.of(0, 2, Sort.by("name")));
        assertThat(page.getContent()).extracting(Widget::name).containsExactly("a", "b");
        assertThat(page.getTotalElements()).isEqualTo(3);
        // Descending names give "c", "b", "a"; page 1 of size 2 starts at the third row, so it
        // holds only "a".
        assertThat(repo.getAll(PageRequest.of(1, 2, Sort.by(Sort.Direction.DESC, "name")))).extracting(Widget::name).containsExactly("a");
        // Every requested id gets a map entry, and an id with no row maps to Optional.empty rather
        // than being left out.
        assertThat(repo.getFieldByIds(List.of(a, new UUID(0, 9)), Widget::name))
                .containsEntry(a, Optional.of("c")).containsEntry(new UUID(0, 9), Optional.empty());

        // The returned bean carries the new qty, not the stale wa.
        assertThat(repo.updateOne(wa, "qty", 5)).isEqualTo(new Widget(a, "c", 5));
        // The extra condition is checked against the stored row, where qty is now 5, so nothing
        // matches and the result is null.
        assertThat(repo.updateOneWhere(wa, FlatWhere.column("qty", 4), "qty", 6)).isNull();
        // b and c both have qty 2, so the update count is 2.
        assertThat(repo.updateMultiple(FlatWhere.column("qty", 2), "qty", 3)).isEqualTo(2);
        assertThat(repo.delete(wa)).isEqualTo(1);
        assertThat(repo.delete(FlatWhere.column("name", "b"))).isEqualTo(1);
        // Only c remains, and it carries qty 3 from updateMultiple.
        assertThat(repo.getAll()).containsExactly(new Widget(c, "a", 3));
    }

    @Test
    void selectForUpdateKeepsOthersOutAndForShareIsMySqlText() throws Exception {
        CommonBeanRepository<Widget, UUID> repo = repo();
        WhereClause two = FlatWhere.column("qty", 2);
        // The transaction, and so the row locks, belong to the test thread. The supplyAsync calls
        // run on pool threads outside it, on other connections.
        new TransactionTemplate(new DataSourceTransactionManager(ds)).executeWithoutResult(tx -> {
            // This locks rows b and c until the transaction ends.
            assertThat(repo.selectForUpdate(two)).hasSize(2);
            // Skip-locked passes over the locked b and c, so only a comes back.
            assertThat(CompletableFuture.supplyAsync(() -> repo.selectForUpdateSkipLocked(FlatWhere.column("qty", Operators.gt(0))))
                    .join()).extracting(Widget::id).containsExactly(a);
            // join wraps the failure in a CompletionException, so the DataAccessException is
            // checked as its cause.
            assertThatThrownBy(() -> CompletableFuture.supplyAsync(() -> repo.trySelectForUpdate(two)).join())
                    .hasCauseInstanceOf(DataAccessException.class);
        });
        // The call throws, and its message quotes the generated statement, which lets the test
        // check the FOR SHARE text.
        assertThatThrownBy(() -> repo.selectForShare(two)).hasMessageContaining("WHERE qty = ? FOR SHARE]");
        assertThatThrownBy(() -> repo.trySelectForShare(two)).hasMessageContaining("FOR SHARE NOWAIT");
    }
}
