// Stand-in for the host platform (kd.isc.iscb): the time of day a timed task starts from.
package kd.isc.iscb.util.script.feature.tool.date;

public class TimeSpan {

    private final int hour;
    private final int minute;
    private final int second;

    public TimeSpan(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }
}
