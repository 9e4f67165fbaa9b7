/*
 * ExtendsRepository keys each Doc by its kind to one of two extended-data repositories and stores
 * what that repository loads into Doc.extra through the given setter. "meta" keeps a single title
 * row per doc in DocMeta, while "tags" keeps one row per tag in DocTag and reads them back as a
 * set. The test seeds Doc rows first, then covers create, single and batch inject, update and
 * delete. Part of the sequence comes after meta is switched to delete its data together with the
 * primary row.
 */
package io.taltenor.common.util.jdbc;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.common.util.converter.UuidToBytesConverter;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.data.util.Streamable;
import org.springframework.jdbc.core.JdbcTemplate;

class ExtendsRepositoryTest {
    /**
     * extra is the only mutable field and receives whatever the chosen repository loads.
     */
    static class Doc {
        final UUID id;
        final String kind;
        Object extra;

        Doc(UUID id, String kind) {
            this.id = id;
            this.kind = kind;
        }
    }

    private final DataSource ds = JdbcTestSupport.db();
    /**
     * Rows are keyed by each Doc's id in column docId. The map pairs column title with the stored
     * value, and the row mapper reads title back.
     */
    private final SingleRowExtendedDataRepository<Doc, String> meta = new SingleRowExtendedDataRepository<>(ds, d -> d.id,
            Map.of("title", title -> title), (rs, i) -> rs.getString("title"), "docId", "DocMeta");
    /**
     * Each tag is a separate row; the two identity functions pass the Set and its elements through
     * unchanged.
     */
    private final MultiRowExtendedDataRepository<Doc, String, Set<String>> tags = new MultiRowExtendedDataRepository<>(ds,
            d -> d.id, Function.identity(), Map.of("tag", tag -> tag), (rs, i) -> rs.getString("tag"), Function.identity(),
            "docId", "DocTag");
    /**
     * The key function reads d.kind, so a Doc whose kind is not a key of the map, such as null,
     * has no repository chosen.
     */
    private final ExtendsRepository<Doc, Object> docs = new ExtendsRepository<>(d -> d.kind, (d, e) -> d.extra = e,
            Map.of("meta", meta, "tags", tags));

    @Test
    void injectsSingleAndMultiRowDataSinglyAndInBatches() {
        UUID m = UUID.randomUUID(), t = UUID.randomUUID(), none = UUID.randomUUID(), plain = UUID.randomUUID();
        // Doc rows must exist before any extended data refers to them. Ids are written in the byte
        // form that UuidToBytesConverter produces.
        List.of(m, t, none, plain).forEach(id -> new JdbcTemplate(ds).update("INSERT INTO Doc (id) VALUES (?)",
                (Object) new UuidToBytesConverter().convert(id)));
        assertThat(docs.createAndInject(new Doc(m, "meta"), "Title").extra).isEqualTo("Title");
        docs.createAndInject(new Doc(t, "tags"), Set.of("x", "y"));
        // A new Doc with the same id is filled from the database, not from the earlier object.
        assertThat(docs.inject(new Doc(m, "meta")).extra).isEqualTo("Title");
        assertThat(docs.inject(new Doc(t, "tags")).extra).isEqualTo(Set.of("x", "y"));

        List<Doc> batch = List.of(new Doc(m, "meta"), new Doc(t, "tags"), new Doc(none, "tags"), new Doc(plain, null));
        // The batch is injected against a select of Doc ids. none has no tag rows and gets an
        // empty set, while plain has a null kind and its extra stays null.
        docs.inject(Streamable.of(batch), SqlSelectBuilder.select("id").from("Doc"));
        assertThat(batch).extracting(d -> d.extra).containsExactly("Title", Set.of("x", "y"), Set.of(), null);

        // Updating replaces the whole tag set, so only "z" is left afterwards.
        assertThat(docs.updateAndInject(new Doc(t, "tags"), Set.of("z")).extra).isEqualTo(Set.of("z"));
        // Updating the title with null leaves the stored "Title" in place.
        assertThat(docs.updateAndInject(new Doc(m, "meta"), null).extra).isEqualTo("Title");
        // By default deleting the primary keeps the title, so it still loads.
        assertThat(docs.deleteAndInject(new Doc(m, "meta"), "Title").extra).isEqualTo("Title");
        // Once set, deleting also removes the title, so the following inject finds nothing; the
        // tags of t are not touched.
        meta.setDeleteDataOnPrimaryDelete(true);
        assertThat(docs.deleteAndInject(new Doc(m, "meta"), "Title").extra).isNull();
        assertThat(docs.inject(new Doc(m, "meta")).extra).isNull();
        assertThat(docs.inject(new Doc(t, "tags")).extra).isEqualTo(Set.of("z"));
    }
}
