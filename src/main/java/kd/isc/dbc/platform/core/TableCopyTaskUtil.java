/*
 * Schedules, creates and restarts table-copy executions. createTimerJob turns a table-copy
 * record's schedule, or a cron built from its interval, into one TableCopyCronJob submitted at the
 * next fire time before the expiry. create writes a dbc_table_copy_log head plus one
 * t_dbc_tc_log_items row per configured table, unless a recent RUNNING log exists, and then bumps
 * the record's trigger counters. restart resets a log's head and its FAILED items to READY and
 * resubmits a TableCopyJob, either at once or after a retry delay taken from the log's
 * retry_interval list.
 */
package kd.isc.dbc.platform.core;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

import org.quartz.CronExpression;

/**
 * 数据表同步
 *
 */
public class TableCopyTaskUtil {
	
    private static final int INTERVAL = 5;
    /**
     * Source of the jitter added to retry delays in getRetryInterval.
     */
    private static final SecureRandom RND = new SecureRandom();
    private static final Log LOGGER = LogFactory.getLog(TableCopyTaskUtil.class);
    
    public static void createTimerJob(DynamicObject tableCopy) {
    	// 先停用已有的定时任务，再重新创建
    	disableTimerJob(tableCopy);
		createScheduleJobByIsc(tableCopy);
	}
    
	/** 
     * 创建isc定时任务
     */
    private static void createScheduleJobByIsc(DynamicObject tableCopy) {
    	// An empty schedule means interval mode, where the cron is built from interval and a start
    	// time; a given schedule is only validated by checkCron.
    	String cron = tableCopy.getString("schedule");
        if(StringUtil.isEmpty(cron)){
        	cron = buildCronByInterval(tableCopy);
        } else {
            DataCopyTaskUtil.checkCron(cron);
        }
        // The record id passed here is the same id that disableTimerJob hands to
        // CronJobUtil.disable.
        enable("dbc_table_copy", cron, D.t(tableCopy.get("validated_time")),
        		D.t(tableCopy.get("expired_time")), tableCopy.getLong("id"),
        		tableCopy.getString("name"),RequestContext.get().getCurrUserId());
	}
    
    /**
     * 停用定时任务
     */
    public static void disableTimerJob(DynamicObject tableCopy) {
        // Only auto-triggered records have a cron job to disable; for any other trigger type this
        // is a no-op.
        if("auto".equals(tableCopy.get("trigger_type"))) {
            CronJobUtil.disable(tableCopy.getLong("id"));
        }
    }
    
    /**
     * Submits one TableCopyCronJob at the next fire time. Nothing is submitted when the cron has no
     * future fire time, when that time is not before the expiry, or when the type is not
     * dbc_table_copy.
     */
    private static void enable(String type, String cron, Timestamp start, Timestamp expire, long id, String title, long creator) {
        // The fire time is searched from the later of now and the start time, so a start in the
        // past never schedules a run in the past.
        Timestamp scheduledTime = getNextTimestamp(cron, start);
        long expireTime = getExpireTime(expire);
        if(scheduledTime != null && scheduledTime.getTime() < expireTime && "dbc_table_copy".equals(type)){
            Job job = new TableCopyCronJob(cron, 1L, id, title, expireTime);
            JobEngine.submitX(job, scheduledTime, creator);
        }
    }
    
    /**
     * Returns the expiry in epoch milliseconds, falling back to 31 December 9999 so that an unset
     * expiry never blocks scheduling.
     */
    private static long getExpireTime(Timestamp expire) {
        // 未设置失效时间时取 9999-12-31
        Calendar calendar = Calendar.getInstance();
        // The time of day is left as the current one.
        calendar.set(9999,Calendar.DECEMBER,31);
        return expire != null?expire.getTime() : calendar.getTime().getTime();
    }
    
    /** 
     * 获取下次执行需要执行的时间
     */
    static Timestamp getNextTimestamp(String cron, Timestamp start) {
    	CronExpression cronEx = null;
        try {
            cronEx = new CronExpression(cron);
        } catch(ParseException ex) {
        }
        assert cronEx != null;
        // With start tomorrow the first fire time is after tomorrow; with start last week it is
        // after now.
        long time = start != null? Math.max(System.currentTimeMillis(), start.getTime()): System.currentTimeMillis();
        Date date = new Date(time);
        Date after = cronEx.getNextValidTimeAfter(date);
        // getNextValidTimeAfter yields null when the expression has no later fire time, and enable
        // then submits nothing.
        return after == null ? null : D.t(after.getTime());
    }
    
    /** 
     * 构造cron表达式
     */
    private static String buildCronByInterval(DynamicObject tableCopy) {
    	// getStartTime always returns a Timestamp, so the cast holds; the time span comes from
    	// that start, and buildCron combines it with the interval text.
    	long startTime = ((Timestamp)getStartTime(tableCopy)).getTime();
    	TimeSpan timeSpan = DataCopyTaskUtil.getTimeSpan(startTime);
    	String interval = D.s(tableCopy.get("interval"));
    	return DataCopyTaskUtil.buildCron(interval, timeSpan);
    }

    /** 
     * 获取开始时间
     */
    private static Object getStartTime(DynamicObject tableCopy) {
    	Object start = tableCopy.get("validated_time");
    	if(start == null){
            // Without validated_time the start falls back to exactly one day (86,400,000 ms)
            // before now.
            start = new Timestamp(System.currentTimeMillis() - 86400000L);
        }
        return start;
	}
    
    public static DynamicObject create(DynamicObject tableCopy) {
    	// A RUNNING log touched within the last 30 seconds blocks a new execution, and the caller
    	// gets null; older RUNNING logs are ignored.
    	if(findRunningTableCopyLog(tableCopy) != null){
            LOGGER.info("tableCopy is running. number=" + tableCopy.get("number"));
            return null;
        }

        // The log head and items are written before the trigger time and count are bumped, so the
        // counters change only once a log exists.
        DynamicObject tableLog = createTableCopyLog(tableCopy);
        refreshTableCopyInfo(tableCopy);

        String message = "execution is created. number=" + tableLog.get("number") + ", id=" + tableLog.getPkValue() + ", tableCopy=" + tableCopy.get("number");
        LOGGER.info(message);
        return tableLog;
	}
    
    public static void refreshTableCopyInfo(DynamicObject tableCopy) {
    	// The count is incremented in the statement itself rather than from the loaded record, and
    	// the update runs on its own connection from __getAloneConnection.
    	String sql = "UPDATE t_dbc_table_copy SET ftrigged_time=?, ftrigged_count = ftrigged_count+1 WHERE fid=?";
        Connection cn = TX.__getAloneConnection("ISCB", false, "t_dbc_table_copy");
        try {
            DbUtil.executeUpdate(cn, sql,
            		Arrays.<Object>asList(new Timestamp(System.currentTimeMillis()),tableCopy.getLong("id")),
                    Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

	private static DynamicObject findRunningTableCopyLog(DynamicObject tableCopy) {
    	// A RUNNING log whose modifytime is older than 30,000 ms is treated as not running.
    	Timestamp deadline = new Timestamp(System.currentTimeMillis() - 30000L);
        QFilter filter = new QFilter("table_copy","=", tableCopy.getPkValue())
                .and(new QFilter("state","=","RUNNING")).and(new QFilter("modifytime", ">", deadline));
        return BusinessDataServiceHelper.loadSingle("dbc_table_copy_log","id", new QFilter[] { filter });
	}
	
	private static DynamicObject createTableCopyLog(DynamicObject tableCopy) {
		DynamicObject tableLog = createHead(tableCopy);
		// Items reference the head by its generated id, so the head is created and saved first.
		createEntries(tableCopy, D.l(tableLog.getPkValue()));
		return tableLog;
	}
	
	private static DynamicObject createHead(DynamicObject tableCopy) {
		// 主表数据
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("dbc_table_copy_log");
		long id = IDService.get().genLongId();
		String number = DataCopyTask.generateExecutionNumber(tableCopy);
		log.set("id", id);
		log.set("number", number);
		// Counters start at zero and end_time and modifytime start empty; restart later resets
		// these same columns through updateHead.
		log.set("state", "READY");
		log.set("host", NetUtil.getServerId());
		log.set("success_count", 0);
		log.set("failed_count", 0);
		log.set("omitted_count", 0);
		log.set("total_bytes_count", 0);
		log.set("table_count", 0);
		log.set("creator", RequestContext.get().getCurrUserId());
		log.set("start_time", new Timestamp(System.currentTimeMillis()));
		log.set("end_time", null);
		log.set("modifytime", null);
		log.set("src_db", tableCopy.getDynamicObject("src_db").getPkValue());
		log.set("tar_db", tableCopy.getDynamicObject("tar_db").getPkValue());
		log.set("table_copy", tableCopy.getPkValue());
		log.set("batch_size", tableCopy.getInt("batch_size"));
		// A missing retry_count defaults to 3; an explicit 0 is kept and empties retry_interval
		// below.
		int retryCount = tableCopy.get("retry_count") == null? 3 : D.i(tableCopy.get("retry_count"));
		log.set("retry_count", retryCount);
		log.set("exe_count", 0);
		// 如果重试次数为0，retry_interval值为空
		if(retryCount == 0){
			log.set("retry_interval", "");
		} else {
			// 如果retry_interval为null赋默认值：1,8,27
			String retryInterval = D.s(tableCopy.get("retry_interval")) == null? "1,8,27": D.s(tableCopy.get("retry_interval"));
			log.set("retry_interval", retryInterval);
		}
		log.set("auto_create_table", tableCopy.getString("auto_create_table"));
		SaveServiceHelper.save(new DynamicObject[] { log });
		return log;
	}

	private static void createEntries(DynamicObject tableCopy, long tableLogId) {
		List<List<Object>> batch = getTables(tableCopy, tableLogId);
		saveTableEntries(batch);
	}

	private static List<List<Object>> getTables(DynamicObject tableCopy, long tableLogId) {
		DynamicObjectCollection entries = tableCopy.getDynamicObjectCollection("tables");
		List<List<Object>> batch = new ArrayList<List<Object>>();
		for(DynamicObject entity : entries){
			DynamicObject schema = (DynamicObject) entity.get("schema");
			// Row order matches the INSERT placeholders: head id, new entry id, 1-based seq (the
			// first table gets 1, the second 2), table name from the schema, then filter,
			// define_condition and link with empty strings turned into a space.
			batch.add(D.asList(tableLogId,IDService.get().genLongId(),batch.size()+1,schema.get("table_name"),
					adapterNull(entity.get("filter")),adapterNull(entity.get("define_condition")),
					adapterNull(entity.get("link"))));
		}
		return batch;
	}
	
	/**
	 * Only the exact empty string becomes a single space; null and all other values pass through
	 * unchanged.
	 */
	private static Object adapterNull(Object value) {
		// 空字符串以单个空格保存
		return "".equals(value)? " ": value;
	}

	private static void saveTableEntries(List<List<Object>> batch) {
		// An empty tables collection writes no items and opens no connection.
		if (!batch.isEmpty()) {
			Connection cn = TX.__getConnection("ISCB", false);
			try {
				String sql = "INSERT INTO t_dbc_tc_log_items(fid,fentryid,fseq,"
						+ "ftable_name,ffilter,fdefine_condition,flink,frow_count,"
						+ "fstate,ftable_remark,fexe_count)"
						+ "VALUES(?,?,?,?,?,?,?,0,'READY',' ',0)";
				List<Integer> types = D.asList(Types.BIGINT, Types.BIGINT,
						Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.INTEGER);
				DbUtil.executeBatch(cn, sql, batch, types);
			} finally {
				DbUtil.close(cn, true);
			}
		}
	}

	public static DataRow queryExeResult(long tableCopyLogId) {
		// Returns the log's state, configured retry count and executions so far as a single row,
		// looked up by primary key.
		String sql = "SELECT TOP 1 fstate, fretry_count, fexe_count FROM t_dbc_table_copy_log WHERE fid = ?";
		List<Object> values = D.asList(tableCopyLogId);
		List<Integer> types = D.asList(Types.BIGINT);
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			return DbUtil.executeRow(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	/**
     * 集中计划任务调度
     * @param  tableCopyLog 新的执行日志
     * @param  isService    是否是集中计划服务的  true 是，false 不是
     * @return Id
     */
	public static long restart(DynamicObject tableCopyLog,boolean isService) {
		// Only items still FAILED are reset, so tables that completed in the previous attempt are
		// not copied again.
		updateHead(tableCopyLog);
		updateEntries(tableCopyLog);
		if(isService){ // 集中计划任务
			return JobEngine.submit(new TableCopyJob(D.l(tableCopyLog.getPkValue()),
					"DBC_S\uff1a"+tableCopyLog.getString("number")));
		}else{ // 传统调度
			// 至少30秒或者任务执行间隔
	        long offset = Math.max(getRetryInterval(tableCopyLog), 30000L);
	        Timestamp scheduleTime = new Timestamp(System.currentTimeMillis() + offset);
			return JobEngine.submit(new TableCopyJob(D.l(tableCopyLog.getPkValue()),
					"DBC\uff1a"+tableCopyLog.getString("number")),scheduleTime);
		}
	}
	
	private static long getRetryInterval(DynamicObject tableCopyLog) {
		// Splits on an ASCII or full-width comma or semicolon; each part is a number of minutes.
		String[] retryIntervals = D.s(tableCopyLog.get("retry_interval")).split(";|,|；|，");
		int length = retryIntervals.length;
		// Negative counts are clamped to 0, and counts past the end reuse the last interval, e.g.
		// exe_count 5 with three entries uses 27 minutes.
		int count = Math.max(0, D.i(tableCopyLog.get("exe_count")));
		if(count >= length){
            // The jitter from nextInt(30) - 15 lies between -15 and +14 ms.
            return D.l(retryIntervals[length-1])*60*1000L + RND.nextInt(30) - 15L;
        }
		return D.l(retryIntervals[count])*60*1000L + RND.nextInt(30) - 15L;
	}

	private static void updateHead(DynamicObject tableCopyLog) {
		String sql = "UPDATE t_dbc_table_copy_log "
				+ "SET fsuccess_count=?,fomitted_count=?,ffailed_count=?,fstate=?,fend_time=?,"
				+ "ftotal_elapsed_time=?,ftotal_bytes_count=?,fhost=?,fmodifierid=?,fmodifytime=?,"
				+ "fexe_count=?,fremark=?, fremark_tag = null "
				+ "WHERE fid=?";
		// Resets all counters and the end time, sets the state to READY, stamps host, modifier and
		// modify time, and writes exe_count as the record's value plus one; the remark becomes a
		// single space and fremark_tag is cleared.
		List<Object> values = D.asList(0, 0, 0,
				"READY", null, 0, 0,
				NetUtil.getServerId(), RequestContext.get().getCurrUserId(), new Timestamp(System.currentTimeMillis()),
				D.i(tableCopyLog.get("exe_count")) + 1, " ",
				D.l(tableCopyLog.getPkValue()));
		List<Integer> types = D.asList(Types.INTEGER, Types.INTEGER,
				Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP,
				Types.DECIMAL, Types.BIGINT, Types.VARCHAR,
				Types.BIGINT, Types.TIMESTAMP, Types.INTEGER,
				Types.VARCHAR, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private static void updateEntries(DynamicObject tableCopyLog) {
		String sql = "UPDATE t_dbc_tc_log_items set frow_count=?,fstate=?,"
				+ "ftable_start_time=?,ftable_end_time=?,felapsed_time=?,fcomplete_count=?,"
				+ "fbytes_count=? "
				+ " WHERE fid =? and fstate=?";
		// This log's FAILED item rows go back to READY with zeroed counts and empty start and end
		// times; items in any other state are untouched.
		List<Object> values = Arrays.<Object>asList(0, "READY", null, 
				null, 0, 0, 0,D.l(tableCopyLog.getPkValue()), "FAILED");
		List<Integer> types = D.asList(Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP,
				Types.TIMESTAMP, Types.DECIMAL, Types.BIGINT, Types.BIGINT,Types.BIGINT,
				Types.VARCHAR);
		Util.executeSQL(sql, values, types);
	}
}
