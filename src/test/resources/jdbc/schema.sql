CREATE ALIAS GET_LOCK FOR "io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.getLock";
CREATE ALIAS RELEASE_LOCK FOR "io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.releaseLock";
CREATE ALIAS IS_FREE_LOCK FOR "io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.isFreeLock";
CREATE ALIAS RELEASE_ALL_LOCKS FOR "io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.releaseAllLocks";
CREATE ALIAS HEX FOR "io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.hex";
CREATE ALIAS UNHEX FOR "io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.unhex";
CREATE ALIAS JSON_OVERLAPS FOR "io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil.jsonOverlaps";

CREATE TABLE Widget (id BINARY(16) PRIMARY KEY, name VARCHAR(64), qty INT);
CREATE TABLE Gadget (id BINARY(16) PRIMARY KEY, name VARCHAR(64), deletedAt TIMESTAMP(6), deletedBy BINARY(16));
CREATE TABLE Typed (id BINARY(16) PRIMARY KEY, doc JSON, version VARCHAR(32), spec JSON, active BIGINT);
CREATE TABLE Tagged (id BINARY(16) NOT NULL, name VARCHAR(64), attrKey VARCHAR(64), attrValue VARCHAR(64),
    createdBy BINARY(16), deletedBy BINARY(16), deletedAt BIGINT NOT NULL DEFAULT 0);
CREATE TABLE Doc (id BINARY(16) PRIMARY KEY);
CREATE TABLE DocMeta (docId BINARY(16) PRIMARY KEY, title VARCHAR(64));
CREATE TABLE DocTag (docId BINARY(16) NOT NULL, tag VARCHAR(64) NOT NULL, PRIMARY KEY (docId, tag));
