/*
 * Covers constructor-based mapping: BeanConstructorRowMapper, OrmMetadata and schema metadata
 * merging, and MapperFactory's checks and converters. A constructor argument can be filled from
 * several rows, with the converter applied to each element. Through CommonBeanRepository, UUID,
 * JSON, Semver, record and boolean values are written and read back, and the last test checks the
 * SQL that a JSON path condition produces.
 */
package io.taltenor.common.util.jdbc.orm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vdurmont.semver4j.Semver;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.JdbcTestSupport;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

class MappingTest {
    /**
     * tags is a collection argument with no column in the queries below.
     */
    public record Box(UUID id, String name, Set<String> tags) {}

    public record Spec(String a, int b) {}

    public record Typed(UUID id, JsonNode doc, Semver version, Spec spec, boolean active) {}

    private final DataSource ds = JdbcTestSupport.db();

    @Test
    void constructorRowMapperAndOrmMetadata() throws Exception {
        // UNHEX turns the 32 hex digits into the 16 bytes of UUID(0, 255). With no tags column,
        // tags comes back as an empty set.
        Box box = new NamedParameterJdbcTemplate(ds).queryForObject("SELECT UNHEX(:hex) AS id, 'box' AS name",
                Map.of("hex", "000000000000000000000000000000ff"), BeanConstructorRowMapper.from(Box.class));
        assertThat(box).isEqualTo(new Box(new UUID(0, 255), "box", Set.of()));

        OrmMetadata<Box> meta = OrmMetadata.fromConstructor(Box.class);
        // Only id and name count as columns; the tags collection does not.
        assertThat(meta.getColumnNames()).containsOnly("id", "name");
        assertThat((String) meta.getProperty(box, "name")).isEqualTo("box");
        assertThat(meta.getCollection(new Box(null, null, Set.of("t")), "tags")).containsExactly("t");

        MutableSchemaMetadata<Box> schema = new MutableSchemaMetadata<>(meta);
        // The "other_" prefix adds renamed copies next to the originals. Adding the same metadata
        // again without a prefix clashes on id and name, and the next line expects that to fail.
        schema.addAll(SchemaMetadata.from(meta), "other_");
        assertThat(schema.getSelectList()).containsOnlyKeys("id", "name", "other_id", "other_name");
        assertThatThrownBy(() -> schema.addAll(SchemaMetadata.from(meta))).isInstanceOf(IllegalArgumentException.class);
        // Naming an argument the constructor lacks fails at build time, and the message lists the
        // unknown name.
        assertThatThrownBy(() -> MapperFactory.usingConstructorOf(Box.class).mapArgFromColumn("nope", "x").buildRowMapper())
                .hasMessageContaining("has no arguments named: [nope]");
    }

    @Test
    void collectedArgumentConverterAppliesToTheElementsOnly() {
        // The converter is applied to each tag, and the set is then built from the converted
        // values.
        var extractor = MapperFactory.usingConstructorOf(Box.class)
                .withConverterForArg(tag -> tag.toString().toUpperCase(), "tags")
                .buildResultSetExtractor("tags", String.class, "id");
        // VALUES gives two rows with the same id and name, which the extractor merges into one Box
        // with both tags.
        var boxes = new NamedParameterJdbcTemplate(ds).query("SELECT UNHEX(:hex) AS id, 'box' AS name, tag AS tags FROM "
                + "(VALUES ('a'), ('b')) AS t(tag)", Map.of("hex", "000000000000000000000000000000ff"), extractor);
        assertThat(boxes).containsExactly(new Box(new UUID(0, 255), "box", Set.of("A", "B")));
    }

    @Test
    void uuidJsonAndSemverConvertersRoundTripThroughARepository() throws Exception {
        var mapper = MapperFactory.usingConstructorOf(Typed.class);
        // The schema metadata and the row mapper come from the same mapper, so columns and
        // constructor arguments line up.
        var repo = new CommonBeanRepository<Typed, UUID>(ds, mapper.buildSchemaMetadata(), mapper.buildRowMapper());
        ObjectMapper json = new ObjectMapper();
        UUID id = UUID.randomUUID();
        // spec is passed as JSON and read back as a Spec record, and active is passed as 1L but
        // read as true.
        Typed typed = repo.create("id", id, "doc", json.readTree("{\"a\":[1,\"x\"]}"), "version", new Semver("1.2.3-rc.1"),
                "spec", json.readTree("{\"a\":\"x\",\"b\":2}"), "active", 1L);
        assertThat(typed).isEqualTo(new Typed(id, json.readTree("{\"a\":[1,\"x\"]}"), new Semver("1.2.3-rc.1"), new Spec("x", 2), true));
        // 0L reads back as false.
        assertThat(repo.updateOne(typed, "active", 0L).active()).isFalse();
        // A repository built from the prefixed mapper is expected to return the same bean for the
        // same id.
        var prefixed = MapperFactory.usingConstructorOf(Typed.class).prefixImplicitColumnNamesWith("t_");
        assertThat(new CommonBeanRepository<Typed, UUID>(ds, prefixed.buildSchemaMetadata(), prefixed.buildRowMapper()).getById(id))
                .isEqualTo(repo.getById(id)).isPresent();
        // valueAt builds a JSON path condition. The call throws, and its message carries the
        // generated JSON_EXTRACT text.
        assertThatThrownBy(() -> repo.find(FlatWhere.column(Operators.valueAt("doc", "$.a"), "x")))
                .hasMessageContaining("JSON_EXTRACT(doc");
    }
}
