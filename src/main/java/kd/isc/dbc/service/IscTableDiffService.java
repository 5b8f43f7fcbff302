package kd.isc.dbc.service;

import java.util.List;
import java.util.Map;

/**
 * 表结构比较与同步服务
 */
public interface IscTableDiffService {

	/**
	 * 开始比较结构
	 * @param tableCopyNumber 复制任务编码
	 * @return 比较结果ID
	 */
	long startComp(String tableCopyNumber);

	/**
	 * 表结构同步
	 * @param tableDiffId 比较结果ID
	 */
	long startSyn(long tableDiffId);

	/**
	 * 查询比较结果日志，每张表一条
	 * @param tableDiffId 比较结果ID
	 */
	List<Map<String, Object>> queryLog(long tableDiffId);
}
