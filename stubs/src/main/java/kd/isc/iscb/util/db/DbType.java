// Stand-in for the host platform (kd.isc.iscb): the SQL dialect of a registered database. Names are
// left unquoted and types are written in the SQL that H2 and PostgreSQL both accept.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;

public class DbType {

    public String qualifyTableName(String table) {
        return table;
    }

    public String qualifyColumnName(String column) {
        return column;
    }

    public boolean nullEnble() {
        return true;
    }

    public String getDataType(Column c) {
        switch (c.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TINYINT:
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.REAL:
                return "REAL";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE PRECISION";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return c.getSize() > 0 && c.getSize() <= 1000 ? "DECIMAL(" + c.getSize() + "," + c.getScale() + ")" : "DECIMAL";
            case Types.CHAR:
            case Types.NCHAR:
                return "CHAR(" + c.getSize() + ")";
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
                return c.getSize() > 0 && c.getSize() <= 10485760 ? "VARCHAR(" + c.getSize() + ")" : "VARCHAR";
            case Types.CLOB:
            case Types.NCLOB:
                return "TEXT";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "BYTEA";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP WITH TIME ZONE";
            default:
                return c.getTypeName();
        }
    }

    /** Big queries read in a transaction, so that drivers such as PostgreSQL's fetch in pieces. */
    public void setBigQuery(JdbcConnectionWrapper cn) throws SQLException {
        cn.getConnection().setAutoCommit(false);
    }

    public void unsetBigQuery(JdbcConnectionWrapper cn) throws SQLException {
        Connection c = cn.getConnection();
        c.commit();
        c.setAutoCommit(true);
    }
}
