// Stand-in for the host platform (kd.isc.iscb): one result row; a column is found by its name in any
// case, also when given as an enum constant.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    void put(String column, Object value) {
        values.put(column.toLowerCase(), value);
    }

    public Object get(Object column) {
        return values.get(String.valueOf(column).toLowerCase());
    }

    /** The lower-cased column names, in the query's order. */
    public Iterable<String> columns() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }
}
