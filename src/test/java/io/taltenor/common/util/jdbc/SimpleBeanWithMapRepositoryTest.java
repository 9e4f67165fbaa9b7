/*
 * SimpleBeanWithMapRepository stores each Tagged bean in table Tagged, one row per attrs entry,
 * with the id and name repeated on every row. The repository reads through a ResultSetExtractor
 * that groups rows by id and folds attrKey and attrValue into the attrs map. Updates replace the
 * map and soft delete the rows they replace. Paging and counting work on beans, not rows, and
 * markAsDeleted hides a bean from reads.
 */
package io.taltenor.common.util.jdbc;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.common.util.jdbc.orm.MapperFactory;
import io.taltenor.common.util.jdbc.sql.FlatWhere;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;

class SimpleBeanWithMapRepositoryTest {
    public record Tagged(UUID id, String name, Map<String, String> attrs) {}

    /**
     * The constants name the table columns and are passed to the repository together with the enum
     * class.
     */
    enum Col { id, name, attrKey, attrValue }

    /**
     * The attrs argument is built from a map-entry mapper over attrKey and attrValue, and the
     * extractor groups rows by the id column.
     */
    private final SimpleBeanWithMapRepository<Tagged> repo = new SimpleBeanWithMapRepository<>(JdbcTestSupport.db(),
            MapperFactory.usingConstructorOf(Tagged.class)
                    .mapArgFromRowMapper("attrs", MapperFactory.buildMapEntryRowMapper(
                            MapperFactory.buildRowMapper("attrKey", String.class), MapperFactory.buildRowMapper("attrValue", String.class)))
                    .buildResultSetExtractor("attrs", String.class, String.class, "id"),
            "Tagged", Col.id, Tagged::attrs, Col.attrKey, Col.attrValue, Col.class);

    @Test
    void beanWithMapRowsCrudPagingAndSoftDelete() {
        UUID a = new UUID(0, 1), b = new UUID(0, 2), user = UUID.randomUUID();
        repo.create(a, Map.of("k1", "v1", "k2", "v2"), "name", "A", "createdBy", user);
        repo.create(b, Map.of("k", "v"), "name", "B", "createdBy", user);
        // This changes k2, adds k3, renames the bean to A2 and records user as the one making the
        // change.
        repo.update(a, Map.of("k1", "v1", "k2", "changed", "k3", "v3"), user, "name", "A2");
        Tagged ta = new Tagged(a, "A2", Map.of("k1", "v1", "k2", "changed", "k3", "v3"));
        Tagged tb = new Tagged(b, "B", Map.of("k", "v"));
        assertThat(repo.getById(a)).contains(ta);
        // The beans come back as ta, tb even though the ids were asked for as b, a.
        assertThat(repo.getByIds(List.of(b, a))).containsExactly(ta, tb);
        assertThat(repo.getAll()).containsExactly(ta, tb);
        // A page of size 1 holds one bean with all three entries, and the total counts 2 beans,
        // not rows.
        var page = repo.getAll(PageRequest.of(0, 1));
        assertThat(page.getContent()).containsExactly(ta); // the replaced k2 row is soft deleted
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(repo.count()).isEqualTo(2);
        // find returns ids, not beans.
        assertThat(repo.find(FlatWhere.column("name", "A2"))).containsExactly(a);
        // the soft-deleted k2 row still carries the old name
        assertThat(repo.find(FlatWhere.column("name", "A"))).isEmpty();
        assertThat(repo.count(FlatWhere.column("name", "A"))).isZero();

        // After b is marked deleted, find and the paged getAll return only a.
        repo.markAsDeleted(b, user);
        assertThat(repo.find(null, PageRequest.of(0, 5)).getContent()).containsExactly(a);
        assertThat(repo.getAll(PageRequest.of(0, 5)).getContent()).containsExactly(ta);
        // Page 3 of size 1 lies past the single remaining bean, so it is empty, but the total
        // still reports 1.
        var pastTheEnd = repo.getAll(PageRequest.of(3, 1));
        assertThat(pastTheEnd.getContent()).isEmpty();
        assertThat(pastTheEnd.getTotalElements()).isEqualTo(1);
    }
}
