-- Tables and sequence the SQL export (OfflineExporter, DatabaseLoader) writes into, for PostgreSQL.
-- Worked out from the statements in com.zenlavio.export.SqlStaticConfig; load once with
--   psql -h 127.0.0.1 -U <user> <database> -f postgresql-schema.sql
CREATE SEQUENCE IF NOT EXISTS metric_id_seq;

CREATE TABLE IF NOT EXISTS metric_tbl (
    metric_id            BIGINT PRIMARY KEY,
    end_time             TIMESTAMP NOT NULL,
    metric_type          VARCHAR(255),
    metric_category      VARCHAR(255),
    machine              VARCHAR(1024),
    container            VARCHAR(1024),
    process              VARCHAR(1024),
    process_group        VARCHAR(1024),
    disk                 VARCHAR(1024),
    ip                   VARCHAR(255),
    port                 VARCHAR(255),
    transport            VARCHAR(255),
    server_machine       VARCHAR(1024),
    server_container     VARCHAR(1024),
    server_process       VARCHAR(1024),
    server_process_group VARCHAR(1024),
    protocol             VARCHAR(255),
    request_id           BIGINT
);

CREATE TABLE IF NOT EXISTS field_tbl (
    metric_id   BIGINT NOT NULL,
    field_name  VARCHAR(255) NOT NULL,
    field_count INTEGER,
    field_sum   DOUBLE PRECISION,
    field_max   DOUBLE PRECISION
);

CREATE TABLE IF NOT EXISTS export_metadata_tbl (
    metric_id   BIGINT NOT NULL,
    end_time    TIMESTAMP NOT NULL,
    granularity INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS request_pattern_tbl (
    request_id      BIGINT PRIMARY KEY,
    request_pattern VARCHAR(4096)
);
