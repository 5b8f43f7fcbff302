package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 以数据库记录为属主的作业工厂
 */
public interface DatabaseJobFactory extends JobFactory {

	/**
	 * @return 作业属主的实体名
	 */
	String getOwnerEntity();

	/**
	 * 按属主记录ID和标题创建作业
	 */
	Job newJob(long id, String title);
}
