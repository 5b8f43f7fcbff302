// Stand-in for the host platform (kd.isc.iscb): timer jobs.
package kd.isc.iscb.platform.core.startjob;

import kd.isc.iscb.platform.core.job.JobEngine;

public final class CronJobUtil {

    private CronJobUtil() {
    }

    /** Cancels the owner's timer jobs that have not fired yet. */
    public static void disable(long ownerId) {
        JobEngine.cancelPending(ownerId);
    }
}
