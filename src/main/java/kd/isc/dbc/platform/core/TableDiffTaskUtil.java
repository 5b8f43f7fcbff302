/*
 * Manages table-structure comparison and sync runs created from a table-copy task. create refuses
 * to start while a RUNNING run exists for the copy. Otherwise it saves a READY head record and
 * batch-inserts one item row per configured table, with both state columns set to READY. Workers
 * read a READY item, claim it with a conditional UPDATE, and record the outcome through the state
 * setters. updateProgress then folds the item states into the head's counts, overall state, end
 * time and elapsed seconds. Helpers also build ALTER TABLE ADD column SQL and open source and
 * target connections.
 */
package kd.isc.dbc.platform.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.DecimalType;
import kd.isc.iscb.util.dt.i.DoubleType;
import kd.isc.iscb.util.dt.i.FloatType;
import kd.isc.iscb.util.dt.i.IntegerType;
import kd.isc.iscb.util.dt.i.LongType;
import kd.isc.iscb.util.dt.i.StringType;
import kd.isc.iscb.util.dt.i.StringType2;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class TableDiffTaskUtil {
    private final static Log LOGGER = LogFactory.getLog(TableDiffTaskUtil.class);

    /**
     * Returns null when a RUNNING run already exists for this copy, so callers must handle a null
     * result.
     */
    public static DynamicObject create(DynamicObject tableCopy) {
        if (findRunningTableDiff(tableCopy)) {
            LOGGER.info("tableCopy is running. number=" + tableCopy.get("number"));
            return null;
        }
        DynamicObject tableDiff = createTableDiff(tableCopy);
        String message = "execution is created. number=" + tableDiff.get("number") + ", id=" + tableDiff.getPkValue()
                + ", tableCopy=" + tableCopy.get("number");
        LOGGER.info(message);
        return tableDiff;
    }

    private static boolean findRunningTableDiff(DynamicObject tableCopy) {
        // Only heads in state RUNNING block a new run; a head still READY from createHead does not
        // match this filter.
        QFilter filter = new QFilter("table_copy", "=", tableCopy.getPkValue()).and(new QFilter("state", "=", "RUNNING"));
        return QueryServiceHelper.exists("dbc_table_diff", new QFilter[]{filter});
    }

    private static DynamicObject createTableDiff(DynamicObject tabCopy) {
        // 创建对比执行记录
        DynamicObject tableDiff = createHead(tabCopy);
        // 创建对比执行明细记录
        createEntries(tabCopy, D.l(tableDiff.getPkValue()));
        return tableDiff;
    }

    /**
     * 创建表结构对比日志头
     *
     * @param tabCopy 复制任务对象
     * @return 对比日志对象
     */
    private static DynamicObject createHead(DynamicObject tabCopy) {
        // 创建对象
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("dbc_table_diff");


        // 准备表字段值
        long id = IDService.get().genLongId();
        // The execution number comes from the same generator DataCopyTask uses for copy
        // executions.
        String number = DataCopyTask.generateExecutionNumber(tabCopy);

        log.set("id", id);
        log.set("number", number);
        log.set("state", "READY");
        log.set("host", NetUtil.getServerId());
        // table_count starts at 0; setRunning later writes the actual count when the run moves to
        // RUNNING.
        log.set("table_count", 0);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        log.set("end_time", null);
        log.set("modifytime", null);

        log.set("src_db", tabCopy.getDynamicObject("src_db").getPkValue());
        log.set("tar_db", tabCopy.getDynamicObject("tar_db").getPkValue());
        log.set("table_copy", tabCopy.getPkValue());

        SaveServiceHelper.save(new DynamicObject[]{log});

        return log;
    }

    private static void createEntries(DynamicObject tabCopy, long tableDiffId) {
        // 创建表结构信息
        List<List<Object>> batch = getTables(tabCopy, tableDiffId);

        // 保存
        saveTabEntries(batch);
    }

    private static List<List<Object>> getTables(DynamicObject tabCopy, long tableDiffId) {
        DynamicObjectCollection entries = tabCopy.getDynamicObjectCollection("tables");

        List<List<Object>> batch = new ArrayList<>();

        for (DynamicObject entity : entries) {
            DynamicObject schema = (DynamicObject) entity.get("schema");
            // Each row's values line up with the four placeholders fid, fentryid, fseq and
            // ftable_name. fseq is taken from the batch size before the add, so it is 1-based: the
            // first table gets 1 and the third gets 3.
            batch.add(D.asList(tableDiffId, IDService.get().genLongId(), batch.size() + 1, schema.get("table_name")));
        }
        return batch;
    }

    /**
     * 将表明细信息存入t_dbc_table_diff_items中
     */
    private static void saveTabEntries(List<List<Object>> batch) {
        // With no tables configured, nothing is inserted and no connection is opened, leaving a
        // head with no items.
        if (!batch.isEmpty()) {
            Connection cn = TX.__getConnection("ISCB", false);
            try {
                String sql = "INSERT INTO t_dbc_table_diff_items(fid,fentryid,fseq,ftable_name,fcomp_state,fsyn_state)"
                        + "VALUES(?,?,?,?,'READY','READY')";
                List<Integer> types = D.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR);
                DbUtil.executeBatch(cn, sql, batch, types);
            } finally {
                DbUtil.close(cn, true);
            }
        }
    }

    /**
     * 结构对比状态抢占，将状态[READY]改为，[RUNNING]
     *
     * @param entryId 分录主键
     * @return 是否抢占处于READY状态的entryId，成功返回true，失败返回false
     */
    public static boolean setEntriesRunning(long entryId, StateFieldEnum stateField) {
        // The StateFieldEnum value's string form is spliced in as the column name. The `= 'READY'`
        // condition makes this a claim: when two workers race for one entry, only the update that
        // changes a row returns true.
        String sql = "UPDATE t_dbc_table_diff_items SET " + stateField + "='RUNNING' WHERE fentryid=? AND " + stateField + " = 'READY'";
        List<Object> values = D.asList(entryId);
        List<Integer> types = D.asList(Types.BIGINT);

        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeUpdate(cn, sql, values, types) > 0;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 获取任务列表中，第一个处于READY状态的分录对象
     *
     * @param id        t_dbc_table_diff主键
     * @param stateField 操作状态字段名
     * @return 第一个分录对象
     */
    public static DataRow findFirstReadyEntry(long id, StateFieldEnum stateField) {
        // Reading a READY row does not reserve it; another worker can take it before
        // setEntriesRunning runs, so the conditional update is what actually claims the entry.
        String sql = "SELECT TOP 1 fentryid,ftable_name FROM  t_dbc_table_diff_items WHERE fid=? AND " + stateField + "= 'READY'";
        List<Object> values = D.asList(id);
        List<Integer> types = D.asList(Types.BIGINT);

        Connection cn = TX.getConnection("ISCB", true);
        try {
            return DbUtil.executeRow(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 设置结构对比日志状态为[RUNNING]
     *
     * @param id         DBC任务日志头主键
     * @param tableCount 表个数
     * @param state      源值
     * @return 成功返回true
     */
    public static boolean setRunning(long id, int tableCount, String state) {
        Connection cn = null;
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // Compare-and-set on the head: the row changes only if its current fstate equals the
            // given state, and true is returned only when exactly one row was updated. It also
            // resets fstart_time, which updateProgress measures elapsed time from.
            String sql = "UPDATE t_dbc_table_diff SET fstart_time=?,ftable_count=? ,fstate=? WHERE fid=? and fstate=?";
            List<Object> values = D.asList(now, tableCount, "RUNNING", id, state);
            List<Integer> types = D.asList(Types.TIMESTAMP, Types.INTEGER, Types.VARCHAR, Types.BIGINT, Types.VARCHAR,
                    Types.VARCHAR);

            cn = TX.getConnection("ISCB", false);
            return DbUtil.executeUpdate(cn, sql, values, types) == 1;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    public static void setCompState(long entryId, StateFieldEnum stateField, String state) {
        // Unconditional write: any state string overwrites the column, whatever its current value.
        String sql = "UPDATE t_dbc_table_diff_items SET " + stateField + "=? WHERE fentryid=?";
        List<Object> values = D.asList(state, entryId);
        List<Integer> types = D.asList(Types.VARCHAR, Types.BIGINT);
        Util.executeSQL(sql, values, types);
    }

    /**
     * 设置状态为[SUCCESS]
     *
     * @param entryId    分录主键
     */
    public static void setIncompState(long entryId, StateFieldEnum stateField, String remark, String remarkTag) {
        // Writes SUCCESS to the chosen state column, together with the remark text and remark tag.
        String sql = "UPDATE t_dbc_table_diff_items SET " + stateField + "='SUCCESS', ftable_remark=?, ftable_remark_tag=? WHERE fentryid=?";
        List<Object> values = D.asList(remark, remarkTag, entryId);
        List<Integer> types = D.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
        Util.executeSQL(sql, values, types);
    }

    /**
     * 设置状态为[FAILED]，任务取消时为[ABORTED]
     *
     * @param entryId    分录主键
     * @param err        异常信息
     */
    public static void setFailed(long entryId, StateFieldEnum stateField, Throwable err) {
        String sql = "UPDATE t_dbc_table_diff_items SET " + stateField + "=?, ftable_remark=?, ftable_remark_tag=? WHERE fentryid=?";
        // The remark holds the cascaded exception message cut to 80 characters, while the tag
        // keeps the exception's full string form.
        String remark = StringUtil.trim(StringUtil.getCascadeMessage(err), 80);
        String remarkTag = StringUtil.toString(err);
        // A cancelled task is recorded as ABORTED rather than FAILED, and calcState ranks ABORTED
        // above FAILED.
        String state = (err instanceof TaskCancelException) ? "ABORTED" : "FAILED";
        List<Object> values = D.asList(state, remark, remarkTag, entryId);
        List<Integer> types = D.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
        Util.executeSQL(sql, values, types);
    }

    /**
     * 添加[字段]
     *
     * @param tarDbType 数据库类型
     * @param tarTable  目标表
     * @param srcC      需要添加的字段
     * @return 添加字段的SQL
     */
    public static String addColumnSQL(DbType tarDbType, Table tarTable, Column srcC) {

        StringBuilder sql = new StringBuilder();
        // Table and column names are quoted by the target dialect, and the column type is the
        // target's mapping of the source column.
        String tabName = tarDbType.qualifyTableName(tarTable.getName());
        String colName = tarDbType.qualifyColumnName(srcC.getName());
        String dataType = tarDbType.getDataType(srcC);

        sql.append("ALTER TABLE ").append(tabName);
        sql.append(" ADD ").append(colName).append(' ').append(dataType);

        Object dValue = getDefaultValue(srcC);
        // A nullable column gets an explicit NULL only when the dialect's nullEnble allows it. A
        // NOT NULL column gets DEFAULT plus NOT NULL only when getDefaultValue has a value. For
        // example, a non-null integer column yields `ALTER TABLE <t> ADD <c> <type> DEFAULT 0 NOT
        // NULL`. A non-null column with no default is added without NOT NULL.
        if (srcC.isNullable()) {
            if (tarDbType.nullEnble()) {
                sql.append("  NULL  ");
            }
        } else {
            if (dValue != null) {
                sql.append(" DEFAULT ").append(dValue);
                sql.append(" NOT NULL ");
            }
        }
        return sql.toString();
    }

    /**
     * Supplies the literal appended after DEFAULT. Numeric types get zero and string types get a
     * single quoted space. Any other type returns null, so no default is added.
     */
    private static Object getDefaultValue(Column c) {
        DataType t = c.getDataType();
        if (t instanceof IntegerType) {
            return 0;
        }
        if (t instanceof LongType) {
            return 0L;
        }
        if (t instanceof DecimalType) {
            return BigDecimal.ZERO;
        }
        if (t instanceof DoubleType) {
            return 0D;
        }
        if (t instanceof FloatType) {
            return 0F;
        }
        if (t instanceof StringType || t instanceof StringType2) {
            // The quotes are part of the value because it is appended as raw SQL text, giving
            // `DEFAULT ' '`.
            return "' '";
        }
        return null;
    }

    /**
     * 获取源库连接
     *
     * @param srcDbLink 源库连接对象
     * @return 源库连接
     */
    public static JdbcConnectionWrapper getSrcCon(DynamicObject srcDbLink) {
        // A missing link fails fast with a localized IllegalArgumentException instead of a lookup
        // by a null key.
        if (srcDbLink == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("来源数据库的数据库连接为空，请前往数据库列表修改对应数据库的数据库连接。", "TableCopyJob_src", "isc-dbc-platform-core"));
        }
        // The link's primary key selects the connection, and the result is cast to a JDBC wrapper.
        return (JdbcConnectionWrapper) ConnectionManager.getConnection(D.l(srcDbLink.getPkValue()));
    }

    /**
     * 获取目标库连接
     *
     * @param tarDbLink 目标库连接对象
     * @return 目标库连接
     */
    public static JdbcConnectionWrapper getTarCon(DynamicObject tarDbLink) {
        if (tarDbLink == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("目标数据库的数据库连接为空，请前往数据库列表修改对应数据库的数据库连接。", "TableCopyJob_tar", "isc-dbc-platform-core"));
        }
        return (JdbcConnectionWrapper) ConnectionManager.getConnection(D.l(tarDbLink.getPkValue()));
    }

    /**
     * Returns true while any item is still READY in the given state column.
     */
    public static boolean updateProgress(DynamicObject tabCompLog, Throwable cause, StateFieldEnum field) {
        // 查询进度
        long id = tabCompLog.getLong("id");
        Map<String, Long> progress = queryEntryStates(id, field);
        int successCount = D.i(progress.remove("SUCCESS"));
        int omittedCount = D.i(progress.remove("OMITTED"));
        int failedCount = D.i(progress.remove("FAILED"));
        // 计算耗时
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Elapsed time is measured from the head's start_time up to now.
        long millis = now.getTime() - D.t(tabCompLog.get("start_time")).getTime();
        // Milliseconds become seconds rounded up to one decimal place: 12345 ms gives 12.345,
        // which rounds to 12.4.
        BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000D).setScale(1, RoundingMode.CEILING);
        int abortedCount = D.i(progress.get("ABORTED"));
        int readyCount = D.i(progress.get("READY"));
        int runningCount = D.i(progress.get("RUNNING"));
        // 计算状态
        String calState = calcState(failedCount, abortedCount, readyCount, runningCount, cause);
        // 计算结束时间
        Timestamp endTime = "RUNNING".equals(calState) ? null : now;

        String state = calState;
        // A successful phase is recorded under a phase-specific name: COMPARED for the comparison
        // column and SYNCHRONIZED for the sync column.
        if (field == StateFieldEnum.fcomp_state) {
            state = calState.equals("SUCCESS") ? "COMPARED" : calState;
        } else if (field == StateFieldEnum.fsyn_state) {
            state = calState.equals("SUCCESS") ? "SYNCHRONIZED" : calState;
        }

        // 更新进度
        String sql = "UPDATE t_dbc_table_diff  SET fsuccess_count=?,fomitted_count=?,ffailed_count=?,  fstate=?,fend_time=?,ftotal_elapsed_time=? WHERE fid=?";
        List<Object> values = D.asList(successCount, omittedCount, failedCount, state, endTime, elapsedTime, id);
        List<Integer> types = D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP,
                Types.DECIMAL, Types.BIGINT);
        Util.executeSQL(sql, values, types);

        return readyCount > 0;
    }

    private static Map<String, Long> queryEntryStates(long id, StateFieldEnum field) {
        // Produces one row per distinct state value, with the number of items in that state.
        String sql = "SELECT " + field + ", count(*) as fcount FROM t_dbc_table_diff_items WHERE fid=? GROUP BY " + field;

        List<Object> values = D.asList(id);
        List<Integer> types = D.asList(Types.BIGINT);

        Connection cn = TX.getConnection("ISCB", true);
        try {
            Map<String, Long> progress = new HashMap<String, Long>(8);
            for (DataRow row : DbUtil.executeList(cn, sql, values, types)) {
                // Keys the map by the state string, so states that no item has are absent from the
                // map.
                progress.put(D.s(row.get(field)), D.l(row.get("fcount")));
            }
            return progress;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * States are checked in fixed precedence: RUNNING, then READY (unless cancelled), then
     * ABORTED, then FAILED, and SUCCESS only when none apply. For example, failed=2 and ready=3
     * with no cause gives RUNNING, while the same counts with a TaskCancelException cause give
     * FAILED.
     */
    public static String calcState(int failedCount, int abortedCount, int readyCount, int runningCount, Throwable cause) {
        if (runningCount > 0) {
            return "RUNNING";
        }
        // When the task is cancelled, leftover READY items no longer keep the run RUNNING, so it
        // falls through to a final state.
        if (readyCount > 0 && !(cause instanceof TaskCancelException)) {
            return "RUNNING";
        }
        if (abortedCount > 0) {
            return "ABORTED";
        }
        if (failedCount > 0) {
            return "FAILED";
        }
        return "SUCCESS";
    }
}
