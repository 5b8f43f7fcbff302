// Stand-in for the host platform (kd.isc.iscb): a table's name and columns; names match in any case.
package kd.isc.iscb.util.db;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Table {

    private final String name;
    private final List<Column> fields;
    private final Map<String, Column> fieldMap = new TreeMap<String, Column>(String.CASE_INSENSITIVE_ORDER);

    public Table(String name, List<Column> fields) {
        this.name = name;
        this.fields = fields;
        for (Column c : fields)
            fieldMap.put(c.getName(), c);
    }

    public String getName() {
        return name;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Column getField(int index) {
        return fields.get(index);
    }

    public Map<String, Column> getFieldMap() {
        return fieldMap;
    }
}
