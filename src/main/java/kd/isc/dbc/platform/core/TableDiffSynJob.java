/*
 * Synchronizes table structures from a source database to a target database for one dbc_table_diff
 * record, one log entry at a time. run loads the record and marks the task running. It then keeps
 * claiming the next entry that is ready by its sync state, reads the source table, and either
 * creates the table on the target or adds the columns the target lacks. Each entry is marked
 * SUCCESS, OMITTED or failed, and progress is updated after each one. Target table names are
 * fetched once and cached for the job, and cancel signals are checked between steps.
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
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.UserDefineDbType;
import kd.isc.iscb.util.dt.D;

public final class TableDiffSynJob implements Job {

    private long id;
    private String title;
    /**
     * Set by loadTableCompLog at the start of run; every helper below reads src_db, tar_db or
     * tables_log from it, so they rely on run having loaded it.
     */
    private DynamicObject tableDiff;
    /**
     * Both fields are written by run and read by getRealtimeProgress, possibly from another
     * thread, hence volatile; current is null before the first entry and again once the loop ends.
     */
    private volatile DataRow current;
    private volatile String tableName;

    /**
     * Lower-cased target table names, filled lazily by getTarTables on first use and reused for
     * every later entry.
     */
    private Set<String> tarTables;

    public TableDiffSynJob(long id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String getParam() {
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
        return new TableDiffSynJobFactory();
    }

    @Override
    public Returns runX() {
        run();
        // DESTRUCTION is returned once run returns normally, including when there was no entry to
        // process.
        return Returns.DESTRUCTION;
    }

    public void run() {
        loadTableCompLog();
        // The size of tables_log is passed to setRunning; when it returns false, run returns
        // without registering the task or touching any entry.
        int tableCount = tableDiff.getDynamicObjectCollection("tables_log").size();
        if (TableDiffTaskUtil.setRunning(id, tableCount, "COMPARED")) {
            // Registered before any entry is claimed and unregistered in finally, so an exception
            // thrown by takeReadyEntry, such as a cancel signal, still unregisters the task.
            SignalManager.registerTask(D.s(id));
            try {
                // The loop ends when takeReadyEntry finds no ready entry, which also leaves
                // current null so progress reporting returns null.
                while ((current = takeReadyEntry()) != null) {
                    tableName = D.s(current.get("ftable_name"));
                    executeReadyEntry(current);
                }
            } finally {
                SignalManager.unregisterTask(D.s(id));
            }
        }
    }

    @Override
    public Progress getRealtimeProgress() {
        if (current == null) {
            return null;
        }
        String description = String.format(ResManager
                .loadKDString("正在同步表结构：%s...", "TableDiffSynJob_2", "isc-dbc-platform-core"), tableName);
        return new Progress(1, 0, description);
    }

    @Override
    public String refreshProgress() {
        // Reuses the realtime progress and returns only its description, or null when no entry is
        // being processed.
        Progress p = getRealtimeProgress();
        if (p == null) {
            return null;
        }
        return p.getDescription();
    }

    private void executeReadyEntry(DataRow current) {
        // Any Throwable, including a cancel signal raised after the structure work, marks only
        // this entry failed and is not rethrown, so the loop goes on to the next entry; the
        // finally block always updates progress with the cause, or null on success.
        Throwable cause = null;
        try {
            doTableStruct(current);
            SignalManager.checkCancelSignal();
        } catch (Throwable e) {
            cause = e;
            TableDiffTaskUtil.setFailed(D.l(current.get("fentryid")),  StateFieldEnum.fsyn_state, e);
        } finally {
            TableDiffTaskUtil.updateProgress(tableDiff, cause,  StateFieldEnum.fsyn_state);
        }
    }

    private DataRow takeReadyEntry() {
        // When setEntriesRunning returns false, that entry is not processed and the loop queries
        // again for a ready entry.
        while (true) {
            DataRow entry = TableDiffTaskUtil.findFirstReadyEntry(id,  StateFieldEnum.fsyn_state);
            if (entry == null) {
                return null;
            }
            SignalManager.checkCancelSignal();
            if (TableDiffTaskUtil.setEntriesRunning(D.l(entry.get("fentryid")),  StateFieldEnum.fsyn_state)) {
                return entry;
            }
        }
    }

    private void doTableStruct(DataRow current) throws SQLException {
        String tableName = D.s(current.get("ftable_name"));
        Table srcTable = getSrcTable(tableName);
        // tarTable is null when the target has no table with the same lower-cased name;
        // tableStruct then takes the create branch, which never reads it.
        Table tarTable = getTarTable(srcTable);
        // 表结构同步
        SignalManager.checkCancelSignal();
        long entryId = D.l(current.get("fentryid"));
        doTableStruct(entryId, srcTable, tarTable);
    }

    private void doTableStruct(long entryId, Table srcTable, Table tarTable) throws SQLException {
        DynamicObject srcDbLink = tableDiff.getDynamicObject("src_db").getDynamicObject("dblink");
        DynamicObject tarDbLink = tableDiff.getDynamicObject("tar_db").getDynamicObject("dblink");
        // Source and target connections stay open together; big-query mode is set on the source
        // for the duration and unset in finally even if the structure change throws.
        try (JdbcConnectionWrapper src = TableDiffTaskUtil.getSrcCon(srcDbLink)) {
            try (JdbcConnectionWrapper tar = TableDiffTaskUtil.getTarCon(tarDbLink)) {
                SignalManager.checkCancelSignal();
                DbType srcDb = src.getJdbcConnectionFactory().getDatabaseType();
                srcDb.setBigQuery(src);
                try {
                    tableStruct(entryId, srcTable, tarTable, tar);
                } finally {
                    srcDb.unsetBigQuery(src);
                }
            }
        }
    }

    private void tableStruct(long entryId, Table srcTable, Table tarTable, JdbcConnectionWrapper tar) {
        DbType tarDbType = tar.getJdbcConnectionFactory().getDatabaseType();
        SignalManager.checkCancelSignal();
        // User-defined database types are rejected before any DDL runs; executeReadyEntry catches
        // the exception and marks the entry failed.
        if (tarDbType instanceof UserDefineDbType) {
            throw new UnsupportedOperationException(ResManager.loadKDString("自定义数据库类型不支持创建表或者添加表字段。",
                    "TableDiffSynJob_3", "isc-dbc-platform-core"));
        }
        Set<String> tables = getTarTables();
        // This is the same lower-cased lookup that getTarTable uses, so tarTable is non-null in
        // this branch.
        if (tables.contains(srcTable.getName().toLowerCase(Locale.ENGLISH))) {
            // 目标端存在的时候添加字段
            boolean allFieldsExist = true;
            // Columns are matched by the exact source column name in the target field map, and
            // each missing one runs its own statement at once. For example, if the source has 5
            // columns and 3 match, 2 statements run and the entry becomes SUCCESS; if all 5 match,
            // it becomes OMITTED. A failure partway leaves the earlier columns added.
            for(int i = 0; i < srcTable.getFieldCount(); i++) {
                Column srcC = srcTable.getField(i);
                Column tarC = tarTable.getFieldMap().get(srcC.getName());
                if (tarC == null) {
                    allFieldsExist = false;
                    String sql = TableDiffTaskUtil.addColumnSQL(tarDbType, tarTable, srcC);
                    DbUtil.executeUpdate(tar, sql);
                }
            }
            SignalManager.checkCancelSignal();
            if (allFieldsExist) {
                TableDiffTaskUtil.setCompState(entryId, StateFieldEnum.fsyn_state, "OMITTED");
            } else {
                TableDiffTaskUtil.setCompState(entryId, StateFieldEnum.fsyn_state, "SUCCESS");
            }
        } else {
            // 创建目标端不存在
            SignalManager.checkCancelSignal();
            // The create statement is built from the source table definition for the target
            // database type.
            String sql = TableUtil.createTableSQL(srcTable, tarDbType);
            DbUtil.executeUpdate(tar, sql);
            TableDiffTaskUtil.setCompState(entryId, StateFieldEnum.fsyn_state, "SUCCESS");
        }
    }

    private Table getSrcTable(String tableName) {
        SignalManager.checkCancelSignal();
        DynamicObject srcDbLink = tableDiff.getDynamicObject("src_db").getDynamicObject("dblink");
        // Each call opens its own source connection, which try-with-resources closes after the
        // metadata is read.
        try (JdbcConnectionWrapper src = TableDiffTaskUtil.getSrcCon(srcDbLink)) {
            return src.getTable(tableName);
        }
    }

    private Table getTarTable(Table srcTable) {
        SignalManager.checkCancelSignal();
        // The source table's lower-cased name is looked up in the target list.
        String tableName = srcTable.getName().toLowerCase(Locale.ENGLISH);
        Set<String> tables = getTarTables();
        if (tables.contains(tableName)) {
            return getTarTable0(srcTable);
        }
        return null;
    }

    private Table getTarTable0(Table srcTable) {
        SignalManager.checkCancelSignal();
        DynamicObject tarDbLink = tableDiff.getDynamicObject("tar_db").getDynamicObject("dblink");
        try (JdbcConnectionWrapper tar = TableDiffTaskUtil.getTarCon(tarDbLink)) {
            SignalManager.checkCancelSignal();
            DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
            // The source table name is qualified for the target database type before the lookup.
            return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
        }
    }

    /**
     * Being synchronized lets only one caller fill the cache. The cancel check runs on every call,
     * even when the cache is already filled. For example, target tables [Orders, T_USER] become
     * {orders, t_user}, which a source table named ORDERS matches.
     */
    private synchronized Set<String> getTarTables() {
        SignalManager.checkCancelSignal();
        if (tarTables == null) {
            DynamicObject tarDbLink = tableDiff.getDynamicObject("tar_db").getDynamicObject("dblink");
            try (ConnectionWrapper tarCn = TableDiffTaskUtil.getTarCon(tarDbLink)) {
                JdbcConnectionFactory factory = (JdbcConnectionFactory) tarCn.getFactory();
                SignalManager.checkCancelSignal();
                List<String> list = factory.getTables(tarCn);
                Set<String> tables = new HashSet<>(list.size());
                for (String table : list) {
                    tables.add(table.toLowerCase(Locale.ENGLISH));
                }
                // The set is stored wrapped in a synchronized view and returned as is on later
                // calls.
                this.tarTables = Collections.synchronizedSet(tables);
            }
        }
        return tarTables;
    }

    private void loadTableCompLog() {
        // The dbc_table_diff record is looked up by the job's owner id.
        tableDiff = BusinessDataServiceHelper.loadSingle(id, "dbc_table_diff");
    }
}
