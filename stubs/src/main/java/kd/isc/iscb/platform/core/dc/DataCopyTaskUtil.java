// Stand-in for the host platform (kd.isc.iscb): the cron expressions of timed copy tasks (Quartz syntax).
package kd.isc.iscb.platform.core.dc;

import java.text.ParseException;
import java.util.Calendar;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

import org.quartz.CronExpression;

public final class DataCopyTaskUtil {

    private DataCopyTaskUtil() {
    }

    public static void checkCron(String cron) {
        try {
            new CronExpression(cron);
        } catch (ParseException e) {
            throw new IscBizException("Invalid cron expression '" + cron + "': " + e.getMessage(), e);
        }
    }

    public static TimeSpan getTimeSpan(long startTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        return new TimeSpan(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /**
     * A cron that fires every interval minutes in step with the start time: within the hour below
     * 60 minutes, within the day below 24 hours, else once a day.
     */
    public static String buildCron(String interval, TimeSpan start) {
        if (interval == null || interval.trim().isEmpty())
            throw new IscBizException("A timed task needs a cron expression or an interval.");
        int minutes = Integer.parseInt(interval.trim());
        String second = start.getSecond() + " ";
        if (minutes < 60)
            return second + start.getMinute() % minutes + "/" + minutes + " * * * ?";
        int hours = minutes / 60;
        if (hours < 24)
            return second + start.getMinute() + " " + start.getHour() % hours + "/" + hours + " * * ?";
        return second + start.getMinute() + " " + start.getHour() + " * * ?";
    }
}
