// Stand-in for the host platform (kd.isc.iscb): what a JDBC link offers beside its connections.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.db.DbType;

public class JdbcConnectionFactory {

    private final DbType databaseType;

    public JdbcConnectionFactory(DbType databaseType) {
        this.databaseType = databaseType;
    }

    public DbType getDatabaseType() {
        return databaseType;
    }

    /** The names of the tables in the connection's schema. */
    public List<String> getTables(ConnectionWrapper cn) {
        Connection c = ((JdbcConnectionWrapper) cn).getConnection();
        List<String> tables = new ArrayList<String>();
        try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[] {"TABLE"})) {
            while (rs.next())
                tables.add(rs.getString("TABLE_NAME"));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return tables;
    }
}
