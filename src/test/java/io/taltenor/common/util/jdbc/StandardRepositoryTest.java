/*
 * StandardRepository is built from a record-based mapping plus an id accessor and is checked for
 * create, read, sorted paging and updates. Deletes that take a user id mark rows with deletedAt
 * and deletedBy, and marked rows stay readable through getById and the deleted queries. A repeated
 * mark keeps the first deleter. The one-argument deletes at the end take c and a out of getAll,
 * while b, marked with a null user, is still returned.
 */
package io.taltenor.common.util.jdbc;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.common.util.jdbc.orm.BeanRelationalMappingFactory;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

class StandardRepositoryTest {
    public record Gadget(UUID id, String name, Instant deletedAt, UUID deletedBy) {}

    /**
     * withBeanIdAccessor tells the mapping how to read a Gadget's id.
     */
    private final StandardRepository<Gadget, UUID> repo = new StandardRepository<>(
            BeanRelationalMappingFactory.of(Gadget.class).withBeanIdAccessor(Gadget::id).build(), JdbcTestSupport.db());

    @Test
    void crudDeleteAndDeletedReads() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID(), by = UUID.randomUUID();
        Gadget ga = repo.create("id", a, "name", "one");
        repo.create("id", b, "name", "two");
        repo.create("id", c, "name", "three");
        assertThat(repo.getById(a)).contains(new Gadget(a, "one", null, null));
        assertThat(repo.find(FlatWhere.column("name", "two"))).extracting(Gadget::id).containsExactly(b);
        // Names sort as "one", "three", "two", so page 0 of size 2 holds the first two, and the
        // total still counts all 3.
        var page = repo.getAll(PageRequest.of(0, 2, Sort.by("name")));
        assertThat(page.getContent()).extracting(Gadget::name).containsExactly("one", "three");
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(repo.updateOne(ga, "name", "uno").name()).isEqualTo("uno");
        // The in condition matches b and c, so the count is 2.
        assertThat(repo.updateMultiple(FlatWhere.column("name", Operators.in(List.of("two", "three"))), "name", "many")).isEqualTo(2);
        assertThat(repo.getAllAsIdMap()).containsOnlyKeys(a, b, c);

        repo.delete(ga, by);
        repo.delete(ga, UUID.randomUUID()); // already deleted: the first deletedBy stays
        // A null user still marks the row, and b shows up among the deleted rows with deletedBy
        // null.
        repo.delete(FlatWhere.column("id", b), null);
        assertThat(repo.getAllDeletedAsIdMap()).containsOnlyKeys(a, b);
        assertThat(repo.getById(a).orElseThrow()).satisfies(g -> {
            assertThat(g.deletedBy()).isEqualTo(by);
            assertThat(g.deletedAt()).isNotNull();
        });
        // The predicate form filters deleted beans in Java, while the FlatWhere form below filters
        // them in SQL.
        assertThat(repo.findDeleted(g -> g.deletedBy() == null)).extracting(Gadget::id).containsExactly(b);
        assertThat(repo.findDeleted(FlatWhere.column("name", "uno"))).extracting(Gadget::id).containsExactly(a);
        assertThat(repo.getAllDeleted()).extracting(Gadget::id).containsOnly(a, b);

        repo.delete(repo.getById(c).orElseThrow());
        repo.delete(FlatWhere.column("id", a));
        assertThat(repo.getAll()).extracting(Gadget::id).containsExactly(b);
    }
}
