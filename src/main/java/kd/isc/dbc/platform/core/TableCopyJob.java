/*
 * Copies the tables listed in one copy log from a source database to a target database. run loads
 * the log record and claims the log with a conditional update from READY to RUNNING. It then
 * claims the READY items one at a time in fseq order. For each item it checks the target table
 * (creating it if allowed), deletes the target rows matching the item's filter, and streams the
 * source rows into the target in batches. It records the item as SUCCESS, OMITTED, FAILED or
 * ABORTED, then recomputes the log header from all item states. The volatile current and tableName
 * fields let progress queries from another thread see the table being copied.
 */
package kd.isc.dbc.platform.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据表复制
 *
 */
public final class TableCopyJob implements Job {

	/**
	 * The copy log's id; it also serves as the owner id, the job param and the key registered with
	 * SignalManager.
	 */
	private long id;
	private String title;
	/**
	 * Loaded once in run; copyTable and copyRows read the database links, auto_create_table and
	 * batch_size from it.
	 */
	private DynamicObject tableCopyLog;
	/**
	 * Set in setRunning; updateProgress measures the log's total elapsed time from it.
	 */
	private Timestamp startTime;
	/**
	 * Set each time an item is claimed; setSuccess measures that item's elapsed time from it.
	 */
	private Timestamp tableStartTime;
	/**
	 * These are volatile so progress queries from another thread see the entry being worked on.
	 */
	private volatile DataRow current;
	private volatile String tableName;

	/**
	 * 构造方法
	 * @param id    复制日志ID
	 * @param title 标题
	 */
	public TableCopyJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	@Override
	public String getParam() {
		// Parsed back with D.l by TableCopyJobFactory.restore.
		return String.valueOf(id);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public JobFactory getFactory() {
		return new TableCopyJobFactory();
	}

	@Override
	public Returns runX() {
		run();
		return Returns.DESTRUCTION;
	}

	public void run() {
		loadTableCopyLog();
		// The item count is taken from the loaded record and written to ftable_count when the log
		// is claimed.
		int tableCount = tableCopyLog.getDynamicObjectCollection("tables_log").size();
		// Only the job that switches the log from READY to RUNNING copies its tables.
		if (setRunning(tableCount)) {
			// A cancel signal raised while taking an item propagates out of the loop. The finally
			// still unregisters the task, but the retry check below is skipped.
			SignalManager.registerTask(D.s(id));
			try {
				// The loop ends when no READY item is left. A failure in one item is caught in
				// executeReadyEntry, so the remaining tables are still copied.
				while ((current = takeReadyEntry()) != null) {
					tableName = D.s(current.get("ftable_name"));
					executeReadyEntry(current);
				}
			} finally {
				SignalManager.unregisterTask(D.s(id));
			}
			// 失败且未超过重试次数时，按重试间隔再次执行
			DataRow result = TableCopyTaskUtil.queryExeResult(id);
			// Only FAILED triggers restart, so an ABORTED (cancelled) run is never retried here.
			if ("FAILED".equals(D.s(result.get("fstate")))
					&& D.i(result.get("fexe_count")) < D.i(result.get("fretry_count"))) {
				TableCopyTaskUtil.restart(tableCopyLog, false);
			}
		}
	}

	/**
	 * 执行一条就绪的复制条目，失败只影响该表
	 */
	private void executeReadyEntry(DataRow current) {
		Throwable cause = null;
		try {
			copyTable(current);
			// This check runs after setSuccess. A cancel seen here makes setFailed overwrite the
			// item's SUCCESS with ABORTED.
			SignalManager.checkCancelSignal();
		} catch (Throwable e) {
			// Throwable is caught so that any error, including TaskCancelException, is recorded on
			// this item alone. The next takeReadyEntry then checks the cancel signal again.
			cause = e;
			setFailed(D.l(current.get("fentryid")), e);
		} finally {
			// Runs in finally, so the log header is refreshed after every item, whatever its
			// outcome.
			updateProgress(cause);
		}
	}

	/**
	 * 找到复制日志明细中按序号第一条状态为READY的数据并更新其状态为RUNNING
	 */
	private DataRow takeReadyEntry() {
		while (true) {
			String sql = "SELECT TOP 1 fentryid,ftable_name,ffilter FROM t_dbc_tc_log_items WHERE fid=? AND fstate='READY' ORDER BY fseq";
			DataRow entry;
			// The read uses its own connection, which is closed before the claiming update.
			Connection cn = TX.getConnection("ISCB", true);
			try {
				entry = DbUtil.executeRow(cn, sql, D.asList(id), D.asList(Types.BIGINT));
			} finally {
				DbUtil.close(cn, true);
			}
			if (entry == null)
				return null;
			SignalManager.checkCancelSignal();
			tableStartTime = new Timestamp(System.currentTimeMillis());
			// The fstate='READY' condition makes the claim exclusive. If another job took the item
			// between the select and this update, 0 rows change and the loop looks for the next
			// READY item.
			sql = "UPDATE t_dbc_tc_log_items SET fstate='RUNNING',ftable_start_time=?,fexe_count=fexe_count+1 WHERE fentryid=? AND fstate='READY'";
			List<Object> values = D.asList(tableStartTime, entry.get("fentryid"));
			if (Util.executeSQL(sql, values, D.asList(Types.TIMESTAMP, Types.BIGINT)) > 0)
				return entry;
		}
	}

	/**
	 * 设置复制日志状态为[RUNNING]
	 */
	private boolean setRunning(int tableCount) {
		// startTime is stamped even when the claim fails, but it is only used after a successful
		// claim.
		startTime = new Timestamp(System.currentTimeMillis());
		String sql = "UPDATE t_dbc_table_copy_log SET fstart_time=?,ftable_count=?,fstate=?,fmodifytime=? WHERE fid=? AND fstate=?";
		List<Object> values = D.asList(startTime, tableCount, "RUNNING", startTime, id, "READY");
		List<Integer> types = D.asList(Types.TIMESTAMP, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR);
		// Exactly one row means this job claimed the log. 0 means the log was not READY, for
		// example because another job already runs it.
		return Util.executeSQL(sql, values, types) == 1;
	}

	/**
	 * 复制一张表：目标表不存在时按需建表，先删除目标表中符合条件的数据，再分批插入源表数据
	 */
	private void copyTable(DataRow current) throws SQLException {
		long entryId = D.l(current.get("fentryid"));
		String filter = D.s(current.get("ffilter"));
		// The filter is raw SQL shared by the DELETE and the SELECT, so exactly the filtered rows
		// are replaced. For example, filter region = 'north' gives " WHERE region = 'north'", and
		// an empty filter clears and refills the whole table.
		String where = StringUtil.isEmpty(filter) ? "" : " WHERE " + filter;
		DynamicObject srcDbLink = tableCopyLog.getDynamicObject("src_db").getDynamicObject("dblink");
		DynamicObject tarDbLink = tableCopyLog.getDynamicObject("tar_db").getDynamicObject("dblink");
		// Both connections are closed by try-with-resources, including when the copy fails.
		try (JdbcConnectionWrapper src = TableDiffTaskUtil.getSrcCon(srcDbLink);
			 JdbcConnectionWrapper tar = TableDiffTaskUtil.getTarCon(tarDbLink)) {
			Table srcTable = src.getTable(D.s(current.get("ftable_name")));
			DbType tarDbType = tar.getJdbcConnectionFactory().getDatabaseType();
			// If the target table is missing and auto-create is off, this throws before anything
			// is deleted, and the item becomes FAILED.
			prepareTarTable(srcTable, tar, tarDbType);
			SignalManager.checkCancelSignal();
			// Target rows outside the filter are kept. The target table takes the source table's
			// name, qualified in the target dialect.
			DbUtil.executeUpdate(tar, "DELETE FROM " + tarDbType.qualifyTableName(srcTable.getName()) + where);
			DbType srcDb = src.getJdbcConnectionFactory().getDatabaseType();
			srcDb.setBigQuery(src);
			// unsetBigQuery runs in finally, so the source connection is reset even when copying
			// fails.
			try {
				copyRows(entryId, srcTable, src, tar, where);
			} finally {
				srcDb.unsetBigQuery(src);
			}
		}
	}

	private void prepareTarTable(Table srcTable, JdbcConnectionWrapper tar, DbType tarDbType) {
		// Table names are matched case-insensitively, because a database may report them in a
		// different case.
		for (String table : tar.getJdbcConnectionFactory().getTables(tar)) {
			if (table.equalsIgnoreCase(srcTable.getName()))
				return;
		}
		if (!D.x(tableCopyLog.get("auto_create_table"))) {
			throw new IscBizException(String.format(ResManager.loadKDString("目标库中数据表%s不存在，且未设置自动建表。",
					"TableCopyJob_3", "isc-dbc-platform-core"), srcTable.getName()));
		}
		// The CREATE statement is built from the source table's columns, written in the target
		// dialect.
		DbUtil.executeUpdate(tar, TableUtil.createTableSQL(srcTable, tarDbType));
	}

	private void copyRows(long entryId, Table srcTable, JdbcConnectionWrapper src, JdbcConnectionWrapper tar, String where) {
		DbType srcDbType = src.getJdbcConnectionFactory().getDatabaseType();
		DbType tarDbType = tar.getJdbcConnectionFactory().getDatabaseType();
		StringBuilder srcCols = new StringBuilder();
		StringBuilder tarCols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Integer> types = new ArrayList<Integer>();
		// The select list, insert list, placeholders and type list are all built in source field
		// order, so each value lines up by index. For three columns this gives VALUES(?,?,?).
		for (int i = 0; i < srcTable.getFieldCount(); i++) {
			Column c = srcTable.getField(i);
			String sep = i == 0 ? "" : ",";
			srcCols.append(sep).append(srcDbType.qualifyColumnName(c.getName()));
			tarCols.append(sep).append(tarDbType.qualifyColumnName(c.getName()));
			marks.append(sep).append('?');
			types.add(c.getType());
		}
		String select = "SELECT " + srcCols + " FROM " + srcDbType.qualifyTableName(srcTable.getName()) + where;
		String insert = "INSERT INTO " + tarDbType.qualifyTableName(srcTable.getName()) + "(" + tarCols + ") VALUES(" + marks + ")";
		int batchSize = D.i(tableCopyLog.get("batch_size"));
		// Zero or a negative batch_size falls back to 1000.
		if (batchSize <= 0)
			batchSize = 1000;

		ObjectReader<DataRow> rows = DbUtil.executeQuery(src.getConnection(), select, Collections.emptyList(), types);
		List<List<Object>> batch = new ArrayList<List<Object>>(batchSize);
		long rowCount = 0;
		long bytesCount = 0;
		// Rows are read one at a time, so at most one batch is held in memory.
		for (DataRow row = rows.read(); row != null; row = rows.read()) {
			List<Object> values = new ArrayList<Object>(types.size());
			for (int i = 0; i < srcTable.getFieldCount(); i++) {
				Object value = row.get(srcTable.getField(i).getName());
				values.add(value);
				// The byte count is an estimate: a byte array counts its length, any other value
				// the UTF-8 length of its text, and null counts nothing. 'north' adds 5 and 1.5
				// adds 3.
				if (value != null)
					bytesCount += value instanceof byte[] ? ((byte[]) value).length
							: value.toString().getBytes(StandardCharsets.UTF_8).length;
			}
			batch.add(values);
			rowCount++;
			// With batch_size 2 and 5 rows, batches flush after rows 2 and 4, and the last row
			// goes in the final flush. With 4 rows no final flush is needed.
			if (batch.size() >= batchSize)
				flush(entryId, tar, insert, batch, types, rowCount, bytesCount);
		}
		if (!batch.isEmpty())
			flush(entryId, tar, insert, batch, types, rowCount, bytesCount);
		// Reached only after every row was inserted; a failure in any batch skips it and leaves
		// the item to setFailed.
		setSuccess(entryId, rowCount, bytesCount);
	}

	/**
	 * 插入一批数据并记录进度
	 */
	private void flush(long entryId, JdbcConnectionWrapper tar, String insert, List<List<Object>> batch,
			List<Integer> types, long completeCount, long bytesCount) {
		// The batch is cleared after inserting because copyRows reuses the same list.
		// completeCount is the number of rows read so far, including this batch.
		DbUtil.executeBatch(tar.getConnection(), insert, batch, types);
		batch.clear();
		// Checking after each batch lets a cancel stop the copy at a batch boundary.
		SignalManager.checkCancelSignal();
		String sql = "UPDATE t_dbc_tc_log_items SET fcomplete_count=?,fbytes_count=? WHERE fentryid=?";
		Util.executeSQL(sql, D.<Object>asList(completeCount, bytesCount, entryId), D.asList(Types.BIGINT, Types.BIGINT, Types.BIGINT));
		// A RUNNING log untouched for 30 seconds counts as dead, so each batch touches the head.
		sql = "UPDATE t_dbc_table_copy_log SET fmodifytime=? WHERE fid=?";
		Util.executeSQL(sql, D.<Object>asList(new Timestamp(System.currentTimeMillis()), id), D.asList(Types.TIMESTAMP, Types.BIGINT));
	}

	/**
	 * 设置状态为[SUCCESS]，源表没有符合条件的数据时为[OMITTED]
	 */
	private void setSuccess(long entryId, long rowCount, long bytesCount) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The remark of an earlier failed run is cleared.
		String sql = "UPDATE t_dbc_tc_log_items SET fstate=?,frow_count=?,fcomplete_count=?,fbytes_count=?,"
				+ "ftable_end_time=?,felapsed_time=?,ftable_remark=' ',ftable_remark_tag=null WHERE fentryid=?";
		// frow_count and fcomplete_count both become the final row count. Zero rows matched gives
		// OMITTED.
		List<Object> values = D.asList(rowCount == 0 ? "OMITTED" : "SUCCESS", rowCount, rowCount, bytesCount,
				now, elapsedSeconds(tableStartTime, now), entryId);
		List<Integer> types = D.asList(Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.BIGINT,
				Types.TIMESTAMP, Types.DECIMAL, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	/**
	 * 设置状态为[FAILED]，任务取消时为[ABORTED]
	 */
	private void setFailed(long entryId, Throwable err) {
		String sql = "UPDATE t_dbc_tc_log_items SET fstate=?, ftable_remark=?, ftable_remark_tag=? WHERE fentryid=?";
		// The cascaded message trimmed to 80 characters becomes the visible remark; the full
		// StringUtil.toString text of the error goes to ftable_remark_tag.
		String remark = StringUtil.trim(StringUtil.getCascadeMessage(err), 80);
		String state = (err instanceof TaskCancelException) ? "ABORTED" : "FAILED";
		List<Object> values = D.asList(state, remark, StringUtil.toString(err), entryId);
		List<Integer> types = D.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	/**
	 * 按明细状态更新复制日志头
	 */
	private void updateProgress(Throwable cause) {
		// The counts and byte total cover every item of this log, not just the current one, so the
		// header is rebuilt from scratch each time.
		String sql = "SELECT fstate, count(*) AS fcount, sum(fbytes_count) AS fbytes FROM t_dbc_tc_log_items WHERE fid=? GROUP BY fstate";
		Map<String, Integer> progress = new HashMap<String, Integer>(8);
		long bytesCount = 0;
		Connection cn = TX.getConnection("ISCB", true);
		try {
			for (DataRow row : DbUtil.executeList(cn, sql, D.asList(id), D.asList(Types.BIGINT))) {
				progress.put(D.s(row.get("fstate")), D.i(row.get("fcount")));
				bytesCount += D.l(row.get("fbytes"));
			}
		} finally {
			DbUtil.close(cn, true);
		}
		int failedCount = D.i(progress.get("FAILED"));
		String state = TableDiffTaskUtil.calcState(failedCount, D.i(progress.get("ABORTED")),
				D.i(progress.get("READY")), D.i(progress.get("RUNNING")), cause);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		sql = "UPDATE t_dbc_table_copy_log SET fsuccess_count=?,fomitted_count=?,ffailed_count=?,fstate=?,fend_time=?,"
				+ "ftotal_elapsed_time=?,ftotal_bytes_count=?,fmodifytime=? WHERE fid=?";
		List<Object> values = D.asList(D.i(progress.get("SUCCESS")), D.i(progress.get("OMITTED")), failedCount, state,
				"RUNNING".equals(state) ? null : now, elapsedSeconds(startTime, now), bytesCount, now, id);
		List<Integer> types = D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP,
				Types.DECIMAL, Types.BIGINT, Types.TIMESTAMP, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	/**
	 * Seconds rounded up to one decimal, as TableDiffTaskUtil.updateProgress computes them.
	 */
	private static BigDecimal elapsedSeconds(Timestamp start, Timestamp end) {
		// Seconds are rounded up: 1234 ms gives 1.3 and 2000 ms gives 2.0.
		return BigDecimal.valueOf((end.getTime() - start.getTime()) / 1000D).setScale(1, RoundingMode.CEILING);
	}

	public String refreshProgress() {
		Job.Progress p = getRealtimeProgress();
		if (p == null)
			return null;
		return p.getDescription();
	}

	public Job.Progress getRealtimeProgress() {
		// current is null before the first item is claimed and again after the loop, because the
		// final takeReadyEntry returns null. So no progress is reported outside the copying.
		if (current == null)
			return null;
		String description = String.format(
				ResManager.loadKDString("正在复制数据表：%s...", "TableCopyJob_2", "isc-dbc-platform-core"),
				tableName);
		return new Job.Progress(1L, 0L, description);
	}

	private void loadTableCopyLog() {
		// Loads the record of the same entity that TableCopyJobFactory.getOwnerEntity names.
		tableCopyLog = BusinessDataServiceHelper.loadSingle(id, "dbc_table_copy_log");
	}
}
