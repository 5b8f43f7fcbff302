-- Stand-in for the host platform: the host's own tables in the ISCB store.
-- Registered databases: JDBC URL, user, password and database type (H2, PostgreSQL, or UserDefine).
CREATE TABLE IF NOT EXISTS isc_database_link (
    fid BIGINT PRIMARY KEY,
    furl VARCHAR,
    fuser VARCHAR,
    fpassword VARCHAR,
    fdatabase_type VARCHAR
);

-- Job instances that the job engine runs.
CREATE TABLE IF NOT EXISTS isc_job_inst (
    fid BIGINT PRIMARY KEY,
    fjob_owner BIGINT,
    ftype VARCHAR,
    ftitle VARCHAR,
    fparam VARCHAR
);
