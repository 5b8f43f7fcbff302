-- Example for the console (stand-in for the host's forms): two registered databases, here two
-- schemas of the ISCB store itself, and two copy tasks. Any H2 or PostgreSQL JDBC URL works as a link.
CREATE SCHEMA demo_src;
CREATE SCHEMA demo_tar;
CREATE TABLE demo_src.orders (id INT PRIMARY KEY, customer VARCHAR(40), amount DECIMAL(10,2), region VARCHAR(10));
INSERT INTO demo_src.orders VALUES (1, 'Ann', 10.50, 'north'), (2, 'Bob', 20.00, 'south'), (3, 'Cy', 7.25, 'north');
CREATE TABLE demo_src.customer (id INT PRIMARY KEY, name VARCHAR(40), phone VARCHAR(20));
INSERT INTO demo_src.customer VALUES (1, 'Ann', '555-0101'), (2, 'Bob', '555-0102');
-- The target has orders without its region column, and no customer table.
CREATE TABLE demo_tar.orders (id INT PRIMARY KEY, customer VARCHAR(40), amount DECIMAL(10,2));

-- Database links (JDBC URL, user, password, database type) and the module's databases.
INSERT INTO isc_database_link VALUES (1, 'jdbc:h2:mem:iscb;SCHEMA=DEMO_SRC', '', '', 'H2');
INSERT INTO isc_database_link VALUES (2, 'jdbc:h2:mem:iscb;SCHEMA=DEMO_TAR', '', '', 'H2');
INSERT INTO t_dbc_database (fid, fdblinkid) VALUES (11, 1), (12, 2);
INSERT INTO t_dbc_schema (fid, ftable_name) VALUES (21, 'orders'), (22, 'customer');

-- TC1 copies the northern orders and the customers, without creating missing tables or retrying.
INSERT INTO t_dbc_table_copy (fid, fnumber, fname, fenable, fsrc_dbid, ftar_dbid, fbatch_size, fretry_count,
    fauto_create_table, ftrigger_type) VALUES (31, 'TC1', 'orders and customers', '1', 11, 12, 100, 0, '0', 'manual');
INSERT INTO t_dbc_table_copy_items (fid, fentryid, fseq, fschemaid, ffilter) VALUES
    (31, 41, 1, 21, 'region = ''north'''), (31, 42, 2, 22, '');
-- TC2 copies all orders every 10 seconds for a minute after this file is run.
INSERT INTO t_dbc_table_copy (fid, fnumber, fname, fenable, fsrc_dbid, ftar_dbid, fbatch_size, fretry_count,
    fauto_create_table, ftrigger_type, fschedule, fexpired_time) VALUES
    (32, 'TC2', 'orders every 10 seconds', '1', 11, 12, 100, 0, '1', 'auto', '0/10 * * * * ?',
    DATEADD(SECOND, 60, LOCALTIMESTAMP));
INSERT INTO t_dbc_table_copy_items (fid, fentryid, fseq, fschemaid) VALUES (32, 43, 1, 21);
