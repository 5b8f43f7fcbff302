/*
 * Each firing loads the copy task and asks TableCopyTaskUtil.create for a new copy log. If it gets
 * one, it submits a TableCopyJob for that log. Then, whatever happened, it schedules its own
 * successor at the cron's next time if that time is before expireTime. All state travels in the
 * pipe-joined param that TableCopyCronJobFactory.restore splits back, so getParam and restore must
 * keep the same field order. Every instance fires once: the successor is a new instance with count
 * + 1.
 */
package kd.isc.dbc.platform.core;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 数据表复制定时任务：每次触发启动一次复制，并按cron提交下一次触发
 *
 */
public final class TableCopyCronJob implements Job {

	private String cron;
	private long count;
	private long id;
	private String title;
	private long expireTime;

	/**
	 * 构造方法
	 * @param cron       cron表达式
	 * @param count      第几次触发，从1开始
	 * @param id         数据表复制任务ID
	 * @param title      标题
	 * @param expireTime 失效时间
	 */
	public TableCopyCronJob(String cron, long count, long id, String title, long expireTime) {
		this.cron = cron;
		this.count = count;
		this.id = id;
		this.title = title;
		this.expireTime = expireTime;
	}

	/**
	 * count|id|expireTime|cron|title, read back by TableCopyCronJobFactory.restore.
	 */
	@Override
	public String getParam() {
		return count + "|" + id + "|" + expireTime + "|" + cron + "|" + title;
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
		// A fresh factory each call; the factory holds no state.
		return new TableCopyCronJobFactory();
	}

	@Override
	public Returns runX() {
		try {
			DynamicObject tableCopy = BusinessDataServiceHelper.loadSingle(id, "dbc_table_copy");
			// A null log means a run of this task is still going, so this firing starts nothing.
			DynamicObject tableCopyLog = TableCopyTaskUtil.create(tableCopy);
			if (tableCopyLog != null) {
				JobEngine.submit(new TableCopyJob(D.l(tableCopyLog.getPkValue()),
						"DBC\uff1a" + tableCopyLog.getString("number")));
			}
		} finally {
			// The next firing is scheduled in finally, so a failure while loading the task or
			// creating the log does not end the schedule.
			Timestamp next = TableCopyTaskUtil.getNextTimestamp(cron, null);
			// A null next time, or one at or after expireTime, ends the chain. With a per-second
			// cron and expireTime 3.5 s after the first firing, the firings at 1, 2 and 3 s are
			// scheduled and the one at 4 s is not.
			if (next != null && next.getTime() < expireTime) {
				JobEngine.submitX(new TableCopyCronJob(cron, count + 1, id, title, expireTime), next,
						RequestContext.get().getCurrUserId());
			}
		}
		return Returns.DESTRUCTION;
	}

	@Override
	public Progress getRealtimeProgress() {
		return null;
	}

	@Override
	public String refreshProgress() {
		return null;
	}
}
