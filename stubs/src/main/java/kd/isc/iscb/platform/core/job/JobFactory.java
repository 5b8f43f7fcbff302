// Stand-in for the host platform (kd.isc.iscb): rebuilds the jobs of one type from their title and
// param; factories are found through META-INF/services.
package kd.isc.iscb.platform.core.job;

public interface JobFactory {

    String getType();

    Job restore(String title, String param);
}
