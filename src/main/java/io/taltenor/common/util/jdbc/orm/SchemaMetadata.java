/*
 * A read-only view of a table's name and its alias-to-column select list. The default id column is
 * "id", used only when that alias exists; from wraps an OrmMetadata.
 */
package io.taltenor.common.util.jdbc.orm;

import java.util.Map;

public interface SchemaMetadata<T> {

    String getTableName();
    Map<String, String> getSelectList();
    default String getIdColumn() {
        if (getSelectList().containsKey("id")) {
            return "id";
        }
        throw new IllegalStateException("No 'id' column found.  Missing override for getIdColumn() method.");
    }

    static <T> SchemaMetadata<T> from(OrmMetadata<T> ormMetadata) {
        return new MutableSchemaMetadata<>(ormMetadata);
    }


}
