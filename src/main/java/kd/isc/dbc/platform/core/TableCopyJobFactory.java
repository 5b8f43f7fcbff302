/*
 * Creates and restores TableCopyJob instances under type DBC_TABLECOPY. Each job is owned by a
 * dbc_table_copy_log record, whose id is both the job's param and its owner id.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;

public class TableCopyJobFactory implements DatabaseJobFactory {

    @Override
    public String getType() {
        return "DBC_TABLECOPY";
    }

    @Override
    public Job restore(String title, String param) {
        // param is the log id written by TableCopyJob.getParam.
        return new TableCopyJob(D.l(param), title);
    }

    @Override
    public String getOwnerEntity() {
        return "dbc_table_copy_log";
    }

	@Override
	public Job newJob(long id, String title) {
		return new TableCopyJob(id, title);
	}

}
