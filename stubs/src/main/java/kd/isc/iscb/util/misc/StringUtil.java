// Stand-in for the host platform (kd.isc.iscb): text helpers the module calls.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String trim(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /** The messages of the error and its causes, one after another. */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (sb.length() > 0)
                sb.append(" <- ");
            sb.append(t.getMessage() == null ? t.getClass().getName() : t.getMessage());
        }
        return sb.toString();
    }

    public static String toString(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
