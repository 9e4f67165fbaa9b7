/*
 * Holds a table name, an id column and a select list that maps each alias to a column or
 * expression. The select list is filled from OrmMetadata, or set directly through the generated
 * all-args constructor. Other schemas' select lists can then be merged in under an optional alias
 * prefix, and an alias that already exists is rejected.
 */
package io.taltenor.common.util.jdbc.orm;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class MutableSchemaMetadata<T> implements SchemaMetadata<T> {
    @NotNull
    private String tableName;
    @NotNull
    private Map<String, String> selectList;
    @NotNull
    private String idColumn;

    public MutableSchemaMetadata(OrmMetadata<T> ormMetadata) {
        this.tableName = ormMetadata.getTableName();
        this.idColumn = ormMetadata.getIdColumnName();
        this.selectList = new HashMap<>();
        // Computed columns go in first, keyed by alias with the select expression as value. Plain
        // columns then map to themselves and overwrite a computed alias of the same name.
        selectList.putAll(ormMetadata.getComputedColumns());
        ormMetadata.getColumnNames().forEach((name) -> {
            selectList.put(name, name);
        });
    }

    public void addAll(final SchemaMetadata<?> otherSchemaMetadata) {
        addAll(otherSchemaMetadata, "");

    }
    public void addAll(final SchemaMetadata<?> otherSchemaMetadata, String prefix) {
        otherSchemaMetadata.getSelectList().forEach((otherAlias, otherColumn) -> {
            // For example, prefix "owner_" turns alias "id" into "owner_id", which avoids clashing
            // with this schema's own "id".
            final String alias = prefix + otherAlias;
            if (this.selectList.containsKey(alias)) {
                throw new IllegalArgumentException("This SchemaMetadata already defines a " + alias + " select list entry, which the SchemaMetadata being added is trying to overwrite.  Perhaps a prefix is needed?");
            } else {
                this.selectList.put(alias, otherColumn);
            }
        });
    }
}
