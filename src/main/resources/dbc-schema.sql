-- The module's tables in the ISCB store. Field x is column fx, a reference x is column fxid.
CREATE TABLE IF NOT EXISTS t_dbc_database (
    fid BIGINT PRIMARY KEY,
    fdblinkid BIGINT
);

CREATE TABLE IF NOT EXISTS t_dbc_schema (
    fid BIGINT PRIMARY KEY,
    ftable_name VARCHAR
);

CREATE TABLE IF NOT EXISTS t_dbc_table_copy (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fenable CHAR(1),
    fsrc_dbid BIGINT,
    ftar_dbid BIGINT,
    fbatch_size INT,
    fretry_count INT,
    fretry_interval VARCHAR,
    fauto_create_table CHAR(1),
    ftrigger_type VARCHAR,
    fschedule VARCHAR,
    finterval INT,
    fvalidated_time TIMESTAMP,
    fexpired_time TIMESTAMP,
    ftrigged_time TIMESTAMP,
    ftrigged_count INT DEFAULT 0
);

-- The entry "tables" of dbc_table_copy.
CREATE TABLE IF NOT EXISTS t_dbc_table_copy_items (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    fschemaid BIGINT,
    ffilter VARCHAR,
    fdefine_condition VARCHAR,
    flink VARCHAR
);

CREATE TABLE IF NOT EXISTS t_dbc_table_copy_log (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fstate VARCHAR,
    fhost VARCHAR,
    fsrc_dbid BIGINT,
    ftar_dbid BIGINT,
    ftable_copyid BIGINT,
    ftable_count INT,
    fsuccess_count INT,
    ffailed_count INT,
    fomitted_count INT,
    ftotal_bytes_count BIGINT,
    ftotal_elapsed_time DECIMAL(19,1),
    fbatch_size INT,
    fretry_count INT,
    fretry_interval VARCHAR,
    fexe_count INT,
    fauto_create_table CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fstart_time TIMESTAMP,
    fend_time TIMESTAMP,
    fmodifytime TIMESTAMP,
    fremark VARCHAR,
    fremark_tag VARCHAR
);

CREATE TABLE IF NOT EXISTS t_dbc_tc_log_items (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    ftable_name VARCHAR,
    ffilter VARCHAR,
    fdefine_condition VARCHAR,
    flink VARCHAR,
    fstate VARCHAR,
    fexe_count INT,
    frow_count BIGINT,
    fcomplete_count BIGINT,
    fbytes_count BIGINT,
    ftable_start_time TIMESTAMP,
    ftable_end_time TIMESTAMP,
    felapsed_time DECIMAL(19,1),
    ftable_remark VARCHAR,
    ftable_remark_tag VARCHAR
);

CREATE TABLE IF NOT EXISTS t_dbc_table_diff (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fstate VARCHAR,
    fhost VARCHAR,
    fsrc_dbid BIGINT,
    ftar_dbid BIGINT,
    ftable_copyid BIGINT,
    ftable_count INT,
    fsuccess_count INT,
    ffailed_count INT,
    fomitted_count INT,
    ftotal_elapsed_time DECIMAL(19,1),
    fcreatorid BIGINT,
    fstart_time TIMESTAMP,
    fend_time TIMESTAMP,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_dbc_table_diff_items (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    ftable_name VARCHAR,
    fcomp_state VARCHAR,
    fsyn_state VARCHAR,
    ftable_remark VARCHAR,
    ftable_remark_tag VARCHAR
);
