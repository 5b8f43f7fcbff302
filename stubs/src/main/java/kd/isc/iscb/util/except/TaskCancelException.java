// Stand-in for the host platform (kd.isc.iscb): thrown when a running job has been cancelled.
package kd.isc.iscb.util.except;

public class TaskCancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TaskCancelException(String message) {
        super(message);
    }
}
