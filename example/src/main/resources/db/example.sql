-- MySQL functions the library calls, as H2 aliases onto EmbeddedDatabaseUtil
CREATE ALIAS IF NOT EXISTS GET_LOCK FOR 'io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.getLock';
CREATE ALIAS IF NOT EXISTS IS_FREE_LOCK FOR 'io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.isFreeLock';
CREATE ALIAS IF NOT EXISTS RELEASE_LOCK FOR 'io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.releaseLock';
CREATE ALIAS IF NOT EXISTS RELEASE_ALL_LOCKS FOR 'io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.releaseAllLocks';
CREATE ALIAS IF NOT EXISTS HEX FOR 'io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.hex';
CREATE ALIAS IF NOT EXISTS UNHEX FOR 'io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.unhex';
CREATE ALIAS IF NOT EXISTS JSON_OVERLAPS FOR 'io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.jsonOverlaps';
CREATE ALIAS IF NOT EXISTS JSON_EXTRACT FOR 'io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.jsonExtract';

CREATE TABLE Note (
    id       BINARY(16)    NOT NULL PRIMARY KEY,
    title    VARCHAR(80)   NOT NULL,
    text     VARCHAR(2000),
    parentId BINARY(16)
);

INSERT INTO Note (id, title, text, parentId) VALUES
    (UNHEX('11111111111111111111111111111111'), 'Groceries', 'Things to buy on Saturday', NULL),
    (UNHEX('22222222222222222222222222222222'), 'Milk', 'Two litres, semi-skimmed', UNHEX('11111111111111111111111111111111'));
