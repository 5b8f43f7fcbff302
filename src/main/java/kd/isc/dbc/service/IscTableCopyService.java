package kd.isc.dbc.service;

import java.util.List;
import java.util.Map;

/**
 * 数据表复制服务
 */
public interface IscTableCopyService {

	/**
	 * 启动数据表复制任务
	 * @param tableCopyNumber 复制任务编码
	 * @return 复制日志ID
	 */
	long start(String tableCopyNumber);

	/**
	 * 查询复制日志，每张表一条
	 * @param tableCopyLogId 复制日志ID
	 */
	List<Map<String, Object>> queryLog(long tableCopyLogId);

	/**
	 * 重试失败的复制日志
	 * @param tableCopyLogId 复制日志ID
	 */
	boolean restart(long tableCopyLogId);
}
