// Stand-in for the host platform (kd.bos): loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return logger::info;
    }
}
