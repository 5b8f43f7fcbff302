/*
 * Starts data-table copy runs, restarts failed ones and reads their per-table progress. start
 * looks up an enabled copy task by its number and asks TableCopyTaskUtil to create a log record.
 * It then submits a TableCopyJob for that log's key to JobEngine and returns the job's owner id.
 * restart reloads a log, lets only the FAILED state through, reruns it through TableCopyTaskUtil
 * and checks which owner the new job instance carries. queryLog reads the log's item rows straight
 * from the ISCB database into plain maps.
 */
package kd.isc.dbc.platform.core.service;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.dbc.platform.core.TableCopyJob;
import kd.isc.dbc.platform.core.TableCopyTaskUtil;
import kd.isc.dbc.service.IscTableCopyService;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTableCopyServiceImpl implements IscTableCopyService {
    //不需要权限校验
    @Override
    public long start(String tableCopyNumber) {
        // The task is matched on its business number, not its id, and loadSingle yields null when
        // nothing matches, which the next check reports.
        QFilter filter = new QFilter("number", "=", tableCopyNumber);
        DynamicObject tableCopy = BusinessDataServiceHelper.loadSingle("dbc_table_copy",
                new QFilter[]{filter});

        if (tableCopy == null)
            throw new IscBizException(String.format(ResManager.loadKDString("数据表复制任务编码为：%s，不存在。",
                    "IscTableCopyServiceImpl_3", "isc-dbc-platform-core"), tableCopyNumber));
        // A task that exists but is not switched on by its enable field is refused before any log
        // is created.
        if (!D.x(tableCopy.get("enable")))
            throw new IscBizException(String.format(ResManager.loadKDString("请先启用数据表复制任务，编码是：%s",
                    "IscTableCopyServiceImpl_0", "isc-dbc-platform-core"), tableCopyNumber));

        // A null log is reported as the task still running, so a second run cannot start until the
        // first ends.
        DynamicObject tableCopyLog = TableCopyTaskUtil.create(tableCopy);
        if (tableCopyLog == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据表复制任务编码为：%s；正在执行必须结束后才能再次执行。",
                    "IscTableCopyServiceImpl_5", "isc-dbc-platform-core"), tableCopyNumber));
        }
        // The job title is the prefix plus the new log's number, e.g. log number 0005 gives
        // "DBC_S:0005".
        String title = "DBC_S:" + tableCopyLog.get("number");

        TableCopyJob job = new TableCopyJob(D.l(tableCopyLog.getPkValue()), title);
        JobEngine.submit(job);
        // The caller gets the job's owner id rather than the log id or a job instance id.
        return job.getOwnerId();
    }

    //不需要权限校验
    @Override
    public List<Map<String, Object>> queryLog(long tableCopyLogId) {
        Connection c = TX.__getConnection("ISCB", true);
        try {

            // Each item row holds one table's state, timing and counters for the log given by fid.
            String sql = "SELECT fentryid,ftable_name,fstate,ftable_end_time,ftable_start_time,felapsed_time,frow_count," +
                    "fcomplete_count,fexe_count,ftable_remark,ftable_remark_tag" +
                    " FROM  t_dbc_tc_log_items WHERE fid = ?";

            // The log id is bound as a single BIGINT parameter to the one placeholder.
            ObjectReader<DataRow> rows = DbUtil.executeQuery(c, sql,
                    Collections.singletonList(tableCopyLogId), Collections.singletonList(Types.BIGINT));

            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

            // Rows are read until read() returns null, so a log with no items yields an empty list
            // rather than null.
            DataRow row = rows.read();
            while (row != null) {
                // The map is pre-sized to the row's column count, since each selected column
                // except fentryid's owner becomes one key.
                Map<String, Object> item = new HashMap<String, Object>(row.size());
                items.add(item);

                // Database column names are mapped to camelCase keys, and each value goes through
                // D conversions for its column type.
                item.put("entryid", D.l(row.get("fentryid")));
                item.put("table", D.s(row.get("ftable_name")));
                item.put("state", D.s(row.get("fstate")));
                item.put("startTime", D.t(row.get("ftable_start_time")));
                item.put("endTime", D.t(row.get("ftable_end_time")));
                item.put("elapsedTime", D.d(row.get("felapsed_time")));
                item.put("rowCount", D.l(row.get("frow_count")));
                item.put("completeCount", D.l(row.get("fcomplete_count")));
                item.put("exeCount", D.i(row.get("fexe_count")));
                item.put("tableRemark", D.s(row.get("ftable_remark")));
                item.put("tableRemarkTag", D.s(row.get("ftable_remark_tag")));
                row = rows.read();
            }

            return items;
        } finally {
            // The connection is closed even when the query or the mapping throws.
            DbUtil.close(c, true);
        }
    }

    //不需要权限校验
    @Override
    public boolean restart(long tableCopyLogId) {
        // A zero or negative id returns false at once without touching storage.
        if(tableCopyLogId > 0){
            final DynamicObject tableCopyLog = BusinessDataServiceHelper.loadSingleFromCache(tableCopyLogId, "dbc_table_copy_log");

            // Any state other than FAILED is rejected, and the message shows that state's
            // localized title.
            if (!"FAILED".equals(tableCopyLog.getString("state"))) {
                throw new IscBizException(String.format(ResManager.loadKDString("数据表复制日志状态为：%s，只能对“失败”状态的日志进行重试。",
                        "IscTableCopyServiceImpl_1", "isc-dbc-platform-core"),
                        getStateTitle(tableCopyLog.getString("state"))));
            }
            // The log is handed to TableCopyTaskUtil.restart with true, and the id it returns is
            // used to load only the id and job_owner fields of the job instance.
            long jobId = TableCopyTaskUtil.restart(tableCopyLog,true);
            final DynamicObject jobInst = BusinessDataServiceHelper.loadSingleFromCache(jobId, "isc_job_inst", "id,job_owner");
            // Success means the restarted job instance is owned by this log, so a job owned by
            // anything else reports false.
            return tableCopyLogId == D.l(jobInst.get("job_owner"));
        }
        return false;
    }

    /**
     * Turns one of five log state codes into its localized display title for error messages.
     */
    private String getStateTitle(String state) {
        switch (state) {
            case "ABORTED":
                return ResManager.loadKDString("已撤销", "IscTableCopyServiceImpl_ABORTED", "isc-dbc-platform-core");
            case "READY":
                return ResManager.loadKDString("创建", "IscTableCopyServiceImpl_READY", "isc-dbc-platform-core");
            case "RUNNING":
                return ResManager.loadKDString("执行中", "IscTableCopyServiceImpl_RUNNING", "isc-dbc-platform-core");
            case "FAILED":
                return ResManager.loadKDString("失败", "IscTableCopyServiceImpl_FAILED", "isc-dbc-platform-core");
            case "SUCCESS":
                return ResManager.loadKDString("完成", "IscTableCopyServiceImpl_SUCCESS", "isc-dbc-platform-core");
            // An unknown state code raises UnsupportedOperationException naming the code, instead
            // of returning a blank title.
            default:
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持数据表复制日志状态：%s",
                        "IscTableCopyServiceImpl_2", "isc-dbc-platform-core"), state));
        }
    }
}
