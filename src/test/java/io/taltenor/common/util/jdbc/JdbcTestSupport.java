package io.taltenor.common.util.jdbc;

import javax.sql.DataSource;

/** A fresh H2 database in MySQL mode with the library's version table and the test tables. */
public final class JdbcTestSupport {
    private JdbcTestSupport() {
    }

    public static DataSource db() {
        return EmbeddedDatabaseUtil.createEmbeddedDatabase("jdbc", "app",
                "classpath:io/taltenor/common/util/jdbc/VersionNumberTableMeta.sql", "classpath:jdbc/schema.sql");
    }
}
