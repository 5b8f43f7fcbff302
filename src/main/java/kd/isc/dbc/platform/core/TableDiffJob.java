/*
 * Job that compares, for each table listed in a dbc_table_diff log, the source table's structure
 * with the target database and records the outcome per entry. run loads the log and proceeds only
 * when TableDiffTaskUtil.setRunning accepts the switch from READY. It then registers a cancel
 * signal and repeatedly claims the next READY entry until none remain. Each entry ends OMITTED
 * when the target table has every source column, or incomplete with the ALTER or CREATE SQL needed
 * otherwise, and errors mark it failed. The lowercase set of target table names is loaded once per
 * job and shared by all entries, while current and tableName feed the progress text.
 */
package kd.isc.dbc.platform.core;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;

/**
 * 表结构比较
 *
 */
public final class TableDiffJob implements Job {

	/**
	 * The comparison log id: it is the job parameter, the owner id and the key of the
	 * cancel-signal registration.
	 */
	private long id;
	private String title;
	private DynamicObject tableDiff;
	/**
	 * Volatile because the progress methods read the entry that run is updating; it is null before
	 * the first entry and again after the loop ends.
	 */
	private volatile DataRow current;
	private volatile String tableName;
	/**
	 * Lowercased target table names, loaded lazily by getTarTables and reused for every entry.
	 */
	private Set<String> tarTables;

	/**
	 * 构造方法
	 * @param id    比较日志ID
	 * @param title 标题
	 */
	public TableDiffJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getParam() {
		return String.valueOf(id);
	}

	public String getTitle() {
		return title;
	}

	public long getOwnerId() {
		return id;
	}

	@Override
	public JobFactory getFactory() {
		return new TableDiffJobFactory();
	}

	@Override
	public Returns runX() {
		// DESTRUCTION is returned whenever run finishes normally, including when setRunning
		// refuses and nothing is compared.
		run();
		return Returns.DESTRUCTION;
	}

	public void run() {
		loadTableCompLog();
		// The entry count comes from the loaded tables_log collection and is passed to setRunning.
		int tableCount = tableDiff.getDynamicObjectCollection("tables_log").size();
		if (TableDiffTaskUtil.setRunning(id, tableCount, "READY")) {
			// Registered under the log id only after setRunning succeeds, and unregistered in
			// finally even when an entry throws.
			SignalManager.registerTask(D.s(id));
			try {
				while ((current = takeReadyEntry()) != null) {
					tableName = D.s(current.get("ftable_name"));
					executeReadyEntry(current);
				}
			} finally {
				SignalManager.unregisterTask(D.s(id));
			}
		}
	}

	/**
	 * 执行一条就绪的比较条目
	 * @param current 就绪的比较条目
	 */
	private void executeReadyEntry(DataRow current) {
		// cause stays null on success, so updateProgress runs once per entry and receives the
		// error only when there was one.
		Throwable cause = null;
		try {
			doTableComp(current);
			SignalManager.checkCancelSignal();
		} catch (Throwable e) {
			cause = e;
			TableDiffTaskUtil.setFailed(D.l(current.get("fentryid")), StateFieldEnum.fcomp_state, e);
		} finally {
			TableDiffTaskUtil.updateProgress(tableDiff, cause, StateFieldEnum.fcomp_state);
		}
	}

	/**
	 * 找到比较日志entry表的第一个状态为ready的数据并更新其状态为running
	 */
	private DataRow takeReadyEntry() {
		// When setEntriesRunning returns false the lookup repeats; only a claimed entry or null
		// leaves the loop.
		while (true) {
			DataRow entry = TableDiffTaskUtil.findFirstReadyEntry(id, StateFieldEnum.fcomp_state);
			if (entry == null)
				return null;
			SignalManager.checkCancelSignal();
			if (TableDiffTaskUtil.setEntriesRunning(D.l(entry.get("fentryid")), StateFieldEnum.fcomp_state))
				return entry;
		}
	}

	public String refreshProgress() {
		Job.Progress p = getRealtimeProgress();
		if (p == null)
			return null;
		return p.getDescription();
	}

	public Job.Progress getRealtimeProgress() {
		if (current == null)
			return null;
		String description = String.format(
				ResManager.loadKDString("正在比较表结构：%s...", "TableDiffJob_2", "isc-dbc-platform-core"),
				tableName);
		// Reports fixed totals of 1 and 0; only the description, naming the current table,
		// changes.
		return new Job.Progress(1L, 0L, description);
	}

	/**
	 * 比较表结构
	 * @param current 取出的一条就绪的比较条目
	 * @throws SQLException
	 */
	private void doTableComp(DataRow current) throws SQLException {
		String tableName = D.s(current.get("ftable_name"));
		Table srcTable = getSrcTable(tableName);
		// tarTable is null when the target has no table of the source name ignoring case;
		// tableComp then takes the create-table branch without touching it.
		Table tarTable = getTarTable(srcTable);
		SignalManager.checkCancelSignal();
		long entryId = D.l(current.get("fentryid"));
		doTableComp(entryId, srcTable, tarTable);
	}

	private void doTableComp(long entryId, Table srcTable, Table tarTable) throws SQLException {
		DynamicObject srcDbLink = tableDiff.getDynamicObject("src_db")
				.getDynamicObject("dblink");
		DynamicObject tarDbLink = tableDiff.getDynamicObject("tar_db")
				.getDynamicObject("dblink");
		try (JdbcConnectionWrapper src = TableDiffTaskUtil.getSrcCon(srcDbLink);
			 JdbcConnectionWrapper tar = TableDiffTaskUtil.getTarCon(tarDbLink)){
			SignalManager.checkCancelSignal();
			// 设置bigquery模式
			DbType srcDb = src.getJdbcConnectionFactory().getDatabaseType();
			// Big-query mode is set on the source connection for the comparison and unset in
			// finally, before both connections close.
			srcDb.setBigQuery(src);
			try {
				tableComp(entryId, srcTable, tarTable, tar);
			} finally {
				srcDb.unsetBigQuery(src);
			}
		}
	}

	private void tableComp(long entryId, Table srcTable, Table tarTable, JdbcConnectionWrapper tar) {
		DbType tarDbType = tar.getJdbcConnectionFactory().getDatabaseType();
		Set<String> tables = getTarTables();
		// Existence is tested with the lowercased name against the lowercased set, so ORDERS and
		// orders match.
		if (tables.contains(srcTable.getName().toLowerCase(Locale.ENGLISH))) {
			StringBuilder addColSqls = new StringBuilder();
			for (int i = 0; i < srcTable.getFieldCount(); i++) {
				Column srcC = srcTable.getField(i);
				// Column lookup uses the source column name as it is, so a column counts as
				// missing unless the target field map has that exact key.
				Column tarC = tarTable.getFieldMap().get(srcC.getName());
				if (tarC == null) {
					String sql = TableDiffTaskUtil.addColumnSQL(tarDbType, tarTable, srcC);
					// One statement per missing column, each followed by a newline.
					addColSqls.append(sql).append("\n");
				}
			}
			SignalManager.checkCancelSignal();
			// No missing columns means the entry is OMITTED; extra columns in the target are not
			// checked.
			if (addColSqls.length() == 0) {
				TableDiffTaskUtil.setCompState(entryId, StateFieldEnum.fcomp_state, "OMITTED");
			} else {
				String reason = ResManager.loadKDString("目标库中数据表缺少字段，添加字段语句为：",
						"TableDiffJob_3", "isc-dbc-platform-core");
				TableDiffTaskUtil.setIncompState(entryId, StateFieldEnum.fcomp_state,reason,addColSqls.toString());
			}
		} else {
			SignalManager.checkCancelSignal();
			// The create statement is built from the source table for the target database type.
			String createSql = TableUtil.createTableSQL(srcTable, tarDbType);
			String reason = ResManager.loadKDString("目标库中数据表不存在，建表语句为：",
					"TableDiffJob_5", "isc-dbc-platform-core");
			TableDiffTaskUtil.setIncompState(entryId, StateFieldEnum.fcomp_state, reason, createSql);
		}
	}

	private Table getSrcTable(String tableName) {
		SignalManager.checkCancelSignal();
		DynamicObject srcDbLink = tableDiff.getDynamicObject("src_db")
				.getDynamicObject("dblink");
		try (JdbcConnectionWrapper src = TableDiffTaskUtil.getSrcCon(srcDbLink)){
			return src.getTable(tableName);
		}
	}

	/**
	 * 根据源表查找目标库中的同名表
	 *
	 * @param srcTable
	 *            源表
	 * @return 目标表，不存在时返回null
	 */
	private Table getTarTable(Table srcTable) {
		SignalManager.checkCancelSignal();
		// 表名统一转为小写后比较
		String tableName = srcTable.getName().toLowerCase(Locale.ENGLISH);
		Set<String> tables = getTarTables();
		if (tables.contains(tableName))
			return getTarTable0(srcTable);
		return null;
	}

	private Table getTarTable0(Table srcTable) {
		DynamicObject tarDbLink = tableDiff.getDynamicObject("tar_db")
				.getDynamicObject("dblink");
		try (JdbcConnectionWrapper tar = TableDiffTaskUtil.getTarCon(tarDbLink)){
			SignalManager.checkCancelSignal();
			DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
			// The source table name is qualified for the target database type before the table is
			// read.
			return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
		}
	}

	private synchronized Set<String> getTarTables() {
		SignalManager.checkCancelSignal();
		// Loaded on first use under the method's lock; later calls return the cached set even if
		// the target has gained tables since.
		if (tarTables == null) {
			DynamicObject tarDbLink = tableDiff.getDynamicObject("tar_db")
					.getDynamicObject("dblink");
			try (ConnectionWrapper tarCn = TableDiffTaskUtil.getTarCon(tarDbLink)){
				JdbcConnectionFactory factory = (JdbcConnectionFactory) tarCn.getFactory();
				SignalManager.checkCancelSignal();
				List<String> list = factory.getTables(tarCn);
				HashSet<String> tables = new HashSet<String>(list.size()); //NOSONAR
				for (String table : list)
					tables.add(table.toLowerCase(Locale.ENGLISH));
				tarTables = Collections.synchronizedSet(tables);
			}

		}
		return tarTables;
	}

	private void loadTableCompLog() {
		// Loads the dbc_table_diff record with this job's id; its src_db, tar_db and tables_log
		// are read throughout the run.
		tableDiff = BusinessDataServiceHelper.loadSingle(id, "dbc_table_diff");
	}
}
