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

-- Historical rows: the live rows of metric_tbl/field_tbl rolled up per hour (end_time is the end of
-- the hour; counts and sums added, maxima kept), filled by update_historical_data().
CREATE TABLE IF NOT EXISTS historical_tbl (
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
    request_id           BIGINT,
    field_name           VARCHAR(255) NOT NULL,
    field_count          BIGINT,
    field_sum            DOUBLE PRECISION,
    field_max            DOUBLE PRECISION
);

-- Called by SqlUpdater after each committed export walk: rolls up each hour that the newest walk
-- (export_metadata_tbl) has completed and that historical_tbl does not hold yet.
CREATE OR REPLACE FUNCTION update_historical_data() RETURNS void AS $$
    INSERT INTO historical_tbl
    SELECT date_trunc('hour', m.end_time - INTERVAL '1 second') + INTERVAL '1 hour' AS hour_end,
           m.metric_type, m.metric_category, m.machine, m.container, m.process, m.process_group, m.disk,
           m.ip, m.port, m.transport, m.server_machine, m.server_container, m.server_process,
           m.server_process_group, m.protocol, m.request_id,
           f.field_name, sum(f.field_count), sum(f.field_sum), max(f.field_max)
    FROM metric_tbl m JOIN field_tbl f ON f.metric_id = m.metric_id
    WHERE date_trunc('hour', m.end_time - INTERVAL '1 second') + INTERVAL '1 hour'
              <= (SELECT max(end_time) FROM export_metadata_tbl)
      AND date_trunc('hour', m.end_time - INTERVAL '1 second') + INTERVAL '1 hour'
              > COALESCE((SELECT max(end_time) FROM historical_tbl), '-infinity')
    GROUP BY 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18
$$ LANGUAGE sql;

-- Called by SqlUpdater after update_historical_data(): deletes the live rows (and their fields)
-- older than max_age before the newest walk. The age can be given through the
-- zenlavio.export.sql.age_out_live_data setting, e.g. SELECT age_out_live_data('6 hours').
CREATE OR REPLACE FUNCTION age_out_live_data(max_age INTERVAL DEFAULT INTERVAL '1 day') RETURNS void AS $$
    WITH aged AS (
        DELETE FROM metric_tbl
        WHERE end_time < (SELECT max(end_time) FROM export_metadata_tbl) - max_age
        RETURNING metric_id)
    DELETE FROM field_tbl WHERE metric_id IN (SELECT metric_id FROM aged)
$$ LANGUAGE sql;
