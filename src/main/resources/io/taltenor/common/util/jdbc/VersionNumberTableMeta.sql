-- Version numbers of the tables cached by InMemoryBeanRepository, one row per table. The primary
-- key on tableName lets the repository's INSERT IGNORE seed a row once per table.
CREATE TABLE IF NOT EXISTS VersionNumberTableMeta (
    tableName VARCHAR(64) NOT NULL,
    version BIGINT NOT NULL DEFAULT 1,
    PRIMARY KEY (tableName)
);
