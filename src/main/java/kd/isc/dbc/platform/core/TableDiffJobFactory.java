/*
 * Builds and restores table comparison jobs under the type key DBC_TABLEDIFF, parsing the stored
 * param string back into the numeric id of a dbc_table_diff record.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;

public class TableDiffJobFactory implements DatabaseJobFactory {

    @Override
    public String getType() {
        return "DBC_TABLEDIFF";
    }

    @Override
    public Job restore(String title, String param) {
        long id = D.l(param);
        return new TableDiffJob(id, title);
    }

    @Override
    public String getOwnerEntity() {
        return "dbc_table_diff";
    }

	@Override
	public Job newJob(long id, String title) {
		return new TableDiffJob(id, title);
	}

}
