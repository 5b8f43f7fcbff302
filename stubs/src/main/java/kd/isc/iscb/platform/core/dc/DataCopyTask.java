// Stand-in for the host platform (kd.isc.iscb): numbering of copy runs.
package kd.isc.iscb.platform.core.dc;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class DataCopyTask {

    private DataCopyTask() {
    }

    /** The task's number followed by the time of the run, to the millisecond. */
    public static String generateExecutionNumber(DynamicObject task) {
        return task.getString("number") + "-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }
}
