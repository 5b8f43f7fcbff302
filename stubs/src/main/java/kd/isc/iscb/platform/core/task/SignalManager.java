// Stand-in for the host platform (kd.isc.iscb): cancel signals. A job here is cancelled by
// interrupting its worker thread, so registering a task has nothing to record.
package kd.isc.iscb.platform.core.task;

import kd.isc.iscb.util.except.TaskCancelException;

public final class SignalManager {

    private SignalManager() {
    }

    public static void registerTask(String taskId) {
        // the worker thread itself carries the signal
    }

    public static void unregisterTask(String taskId) {
        // the worker thread itself carries the signal
    }

    public static void checkCancelSignal() {
        if (Thread.currentThread().isInterrupted())
            throw new TaskCancelException("The task is cancelled.");
    }
}
