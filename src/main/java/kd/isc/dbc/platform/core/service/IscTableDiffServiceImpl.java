/*
 * Starts table-structure comparisons and structure syncs and reads their per-table results.
 * startComp follows the same path as a copy start: it finds an enabled copy task by number,
 * creates a diff record through TableDiffTaskUtil and submits a TableDiffJob for that record.
 * startSyn needs an existing diff record in the COMPARED state, so a comparison must finish before
 * a sync is submitted. queryLog returns the diff's item rows as plain maps.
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
import kd.isc.dbc.platform.core.TableDiffJob;
import kd.isc.dbc.platform.core.TableDiffSynJob;
import kd.isc.dbc.platform.core.TableDiffTaskUtil;
import kd.isc.dbc.service.IscTableDiffService;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTableDiffServiceImpl implements IscTableDiffService {
	// 不需要权限校验
	/*
	 * 开始比较结构
	 */
	@Override
	public long startComp(String tableCopyNumber) {
		// The comparison is keyed on the copy task's number, so its existence and enable checks
		// match those for starting a copy.
		QFilter filter = new QFilter("number", "=", tableCopyNumber);
		DynamicObject tableCopy = BusinessDataServiceHelper.loadSingle("dbc_table_copy",
				new QFilter[] { filter });
		if (tableCopy == null) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("数据表复制任务编码为：%s，不存在。", "IscTableDiffServiceImpl_0", "isc-dbc-platform-core"), tableCopyNumber));
		}
		if (!D.x(tableCopy.get("enable"))) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("请先启用数据表复制任务，编码是：%s。", "IscTableDiffServiceImpl_1", "isc-dbc-platform-core"), tableCopyNumber));
		}

		// A null diff record is reported as a comparison still running for this task.
		DynamicObject tableDiff = TableDiffTaskUtil.create(tableCopy);
		if (tableDiff == null) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("表结构比较任务编码为：%s；正在执行必须结束后才能再次执行。", "IscTableDiffServiceImpl_2", "isc-dbc-platform-core"), tableCopyNumber));
		}
		// The title is "DBC_TC:" plus the diff record's number, e.g. number 12 gives "DBC_TC:12".
		String title = "DBC_TC:" + tableDiff.get("number");

		TableDiffJob job = new TableDiffJob(D.l(tableDiff.getPkValue()), title);
		JobEngine.submit(job);
		return job.getOwnerId();
	}
	// 不需要权限校验
	/*
	 * 表结构同步
	 * tableDiffId :比较结果Id
	 */
	@Override
	public long startSyn(long tableDiffId) {
		// Unlike startComp, the record is found by its primary id in dbc_table_diff.
		QFilter filter = new QFilter("id", "=", tableDiffId);
		DynamicObject tableDiff = BusinessDataServiceHelper.loadSingle("dbc_table_diff",
				new QFilter[] { filter });
		if (tableDiff == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("比较结果Id为：%s，不存在。", "IscTableDiffServiceImpl_3", "isc-dbc-platform-core"), tableDiffId));
		}
		// Only COMPARED passes; the error shows both the id and the actual state, which can be
		// null.
		String state = tableDiff.getString("state");
		if (!"COMPARED".equals(state)) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("比较结果id[%1$s],状态[%2$s]; ‘已比较’状态才能进行表结构同步。", "IscTableDiffServiceImpl_5", "isc-dbc-platform-core"), tableDiffId, state));
		}
		// The job receives the caller's tableDiffId directly, and its title uses the "DBC_TS:"
		// prefix with the diff number.
		String title = "DBC_TS:" + tableDiff.get("number");
		TableDiffSynJob job = new TableDiffSynJob(tableDiffId, title);
		JobEngine.submit(job);
		return job.getOwnerId();
	}
	// 不需要权限校验
	/*
	 * 查询比较结果日志
	 */
	@Override
	public List<Map<String, Object>> queryLog(long tableDiffId) {
		Connection c = TX.__getConnection("ISCB", true);
		try {
			// fid and fseq are selected but not copied into the result maps.
			String sql = "SELECT fid,fentryid,fseq,ftable_name,fcomp_state,fsyn_state,ftable_remark,ftable_remark_tag" +
                    " FROM  t_dbc_table_diff_items WHERE fid = ?";

			// The diff id fills the single BIGINT placeholder.
			ObjectReader<DataRow> rows = DbUtil.executeQuery(c, sql, Collections.singletonList(tableDiffId),
					Collections.singletonList(Types.BIGINT));

			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

			// Rows are read until null, so a diff with no items returns an empty list.
			DataRow row = rows.read();
			while (row != null) {
				Map<String, Object> item = new HashMap<String, Object>(row.size());
				items.add(item);

				// Keys keep the column names minus the f prefix for the two state fields and use
				// camelCase for the rest.
				item.put("entryid", D.l(row.get("fentryid")));
				item.put("table", D.s(row.get("ftable_name")));
				item.put("comp_state", D.s(row.get("fcomp_state")));
				item.put("syn_state", D.s(row.get("fsyn_state")));
				item.put("tableRemark", D.s(row.get("ftable_remark")));
				item.put("tableRemarkTag", D.s(row.get("ftable_remark_tag")));

				row = rows.read();
			}

			return items;
		} finally {
			// The connection is released in finally whether the query succeeds or throws.
			DbUtil.close(c, true);
		}
	}

}
