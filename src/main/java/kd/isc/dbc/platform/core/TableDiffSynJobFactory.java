/*
 * Builds and restores structure synchronization jobs under the type key DBC_TABLESTRUCTSYN;
 * restore parses the param string written by TableDiffSynJob.getParam back into the dbc_table_diff
 * record id.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;

public class TableDiffSynJobFactory implements DatabaseJobFactory {

    @Override
    public String getType() {
        return "DBC_TABLESTRUCTSYN";
    }

    @Override
    public Job restore(String title, String param) {
        long id = D.l(param);
        return new TableDiffSynJob(id, title);
    }

    @Override
    public String getOwnerEntity() {
        return "dbc_table_diff";
    }

	@Override
	public Job newJob(long id, String title) {
		return new TableDiffSynJob(id, title);
	}

}
