// Stand-in for the host platform (kd.isc.iscb): a background job that the job engine runs.
package kd.isc.iscb.platform.core.job;

public interface Job {

    enum Returns {
        /** The job is done and its instance may go. */
        DESTRUCTION
    }

    String getParam();

    String getTitle();

    long getOwnerId();

    JobFactory getFactory();

    Returns runX();

    Progress getRealtimeProgress();

    String refreshProgress();

    class Progress {

        private final String description;

        /** The numbers of all and of done steps are not shown by this stand-in, only the description. */
        public Progress(long total, long done, String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
