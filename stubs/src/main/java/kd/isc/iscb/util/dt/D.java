// Stand-in for the host platform (kd.isc.iscb): value conversions the module calls.
package kd.isc.iscb.util.dt;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class D {

    private D() {
    }

    public static long l(Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        String s = s(value);
        return s == null || s.trim().isEmpty() ? 0L : Long.parseLong(s.trim());
    }

    public static int i(Object value) {
        return (int) l(value);
    }

    public static double d(Object value) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        String s = s(value);
        return s == null || s.trim().isEmpty() ? 0D : Double.parseDouble(s.trim());
    }

    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    public static Timestamp t(Object value) {
        if (value == null || value instanceof Timestamp)
            return (Timestamp) value;
        if (value instanceof Date)
            return new Timestamp(((Date) value).getTime());
        if (value instanceof Number)
            return new Timestamp(((Number) value).longValue());
        if (value instanceof LocalDateTime)
            return Timestamp.valueOf((LocalDateTime) value);
        return Timestamp.valueOf(value.toString());
    }

    /** Truth of a flag value: true, a non-zero number, "1", "true" or "y". */
    public static boolean x(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String s = s(value);
        return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()) || "y".equalsIgnoreCase(s.trim()));
    }

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return new ArrayList<T>(Arrays.asList(values));
    }
}
