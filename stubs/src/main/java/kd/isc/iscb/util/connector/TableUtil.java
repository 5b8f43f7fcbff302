// Stand-in for the host platform (kd.isc.iscb): the CREATE TABLE text of a table for a database type.
package kd.isc.iscb.util.connector;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public final class TableUtil {

    private TableUtil() {
    }

    public static String createTableSQL(Table table, DbType dbType) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(dbType.qualifyTableName(table.getName())).append(" (");
        for (int i = 0; i < table.getFieldCount(); i++) {
            Column c = table.getField(i);
            sql.append(i == 0 ? "" : ", ").append(dbType.qualifyColumnName(c.getName())).append(' ').append(dbType.getDataType(c));
            if (!c.isNullable())
                sql.append(" NOT NULL");
        }
        return sql.append(')').toString();
    }
}
