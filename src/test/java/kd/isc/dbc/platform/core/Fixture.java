package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.job.JobEngine;

/**
 * Registers H2 databases and copy tasks in the ISCB store, as users do through the host's forms.
 */
final class Fixture {

	static {
		System.setProperty(TX.URL_PROPERTY, "jdbc:h2:mem:iscb_test;DB_CLOSE_DELAY=-1");
	}

	private Fixture() {
	}

	/** A new in-memory H2 database with these statements run on it; gives its URL. */
	static String database(String... statements) throws SQLException {
		String url = "jdbc:h2:mem:db" + IDService.get().genLongId() + ";DB_CLOSE_DELAY=-1";
		sql(url, statements);
		return url;
	}

	static void sql(String url, String... statements) throws SQLException {
		try (Connection cn = DriverManager.getConnection(url); Statement st = cn.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	static long count(String url, String sql) throws SQLException {
		try (Connection cn = DriverManager.getConnection(url); Statement st = cn.createStatement()) {
			java.sql.ResultSet rs = st.executeQuery(sql);
			rs.next();
			return rs.getLong(1);
		}
	}

	/** Registers the database's link and the module's database record; gives the record's id. */
	static long register(String url, String type) {
		long linkId = IDService.get().genLongId();
		long dbId = IDService.get().genLongId();
		iscb("INSERT INTO isc_database_link VALUES(?,?,'','',?)", linkId, url, type);
		iscb("INSERT INTO t_dbc_database(fid,fdblinkid) VALUES(?,?)", dbId, linkId);
		return dbId;
	}

	/** A copy task with retry_count 0; each table is a name, or a name and its filter. */
	static String task(long srcDb, long tarDb, boolean enable, boolean autoCreate, String... tables) {
		long id = IDService.get().genLongId();
		String number = "TC" + id;
		iscb("INSERT INTO t_dbc_table_copy(fid,fnumber,fname,fenable,fsrc_dbid,ftar_dbid,fbatch_size,fretry_count,"
				+ "fauto_create_table,ftrigger_type) VALUES(?,?,?,?,?,?,2,0,?,'auto')",
				id, number, number, enable ? "1" : "0", srcDb, tarDb, autoCreate ? "1" : "0");
		for (int i = 0; i < tables.length; i++) {
			String[] table = tables[i].split("\\|");
			long schemaId = IDService.get().genLongId();
			iscb("INSERT INTO t_dbc_schema VALUES(?,?)", schemaId, table[0]);
			iscb("INSERT INTO t_dbc_table_copy_items(fid,fentryid,fseq,fschemaid,ffilter) VALUES(?,?,?,?,?)",
					id, IDService.get().genLongId(), i + 1, schemaId, table.length > 1 ? table[1] : "");
		}
		return number;
	}

	static void iscb(String sql, Object... values) {
		try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	static long iscbCount(String sql) throws SQLException {
		return count(System.getProperty(TX.URL_PROPERTY), sql);
	}

	static void awaitJobs() throws InterruptedException {
		JobEngine.awaitIdle();
	}

	/** The log's item of this table. */
	static Map<String, Object> item(List<Map<String, Object>> log, String table) {
		for (Map<String, Object> item : log)
			if (table.equals(item.get("table")))
				return item;
		throw new AssertionError("no item for " + table + " in " + log);
	}
}
