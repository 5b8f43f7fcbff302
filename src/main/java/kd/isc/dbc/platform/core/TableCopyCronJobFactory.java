/*
 * Rebuilds a TableCopyCronJob from the param it stored, under the job type DBC_TABLECOPY_CRON.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class TableCopyCronJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "DBC_TABLECOPY_CRON";
    }

    @Override
    public Job restore(String title, String param) {
        // param is count|id|expireTime|cron|title, as TableCopyCronJob.getParam writes it.
        String[] values = param.split("\\|", 5);
        // The split limit of 5 lets a title that contains '|' come back whole as values[4].
        return new TableCopyCronJob(values[3], D.l(values[0]), D.l(values[1]), values[4], D.l(values[2]));
    }

}
