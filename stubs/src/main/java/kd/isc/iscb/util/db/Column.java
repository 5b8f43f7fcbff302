// Stand-in for the host platform (kd.isc.iscb): a table column as JDBC metadata describes it.
package kd.isc.iscb.util.db;

import kd.isc.iscb.util.dt.DataType;

public class Column {

    private final String name;
    private final int type;
    private final String typeName;
    private final int size;
    private final int scale;
    private final boolean nullable;

    public Column(String name, int type, String typeName, int size, int scale, boolean nullable) {
        this.name = name;
        this.type = type;
        this.typeName = typeName;
        this.size = size;
        this.scale = scale;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    /** The JDBC type code (java.sql.Types). */
    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSize() {
        return size;
    }

    public int getScale() {
        return scale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public DataType getDataType() {
        return DataType.of(type);
    }
}
