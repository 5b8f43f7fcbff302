// Stand-in for the host platform (kd.isc.iscb): an open JDBC connection to a registered database.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;

/**
 * Wraps one JDBC connection and its factory. getTable reads the column metadata, trying the name
 * as given, then upper-cased, then lower-cased, so H2's upper-cased unquoted tables are found from
 * a lower-case name. close ignores failures.
 */
public class JdbcConnectionWrapper extends ConnectionWrapper {

    private final Connection connection;
    private final JdbcConnectionFactory factory;

    public JdbcConnectionWrapper(Connection connection, JdbcConnectionFactory factory) {
        this.connection = connection;
        this.factory = factory;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public Object getFactory() {
        return factory;
    }

    public JdbcConnectionFactory getJdbcConnectionFactory() {
        return factory;
    }

    /** The table of the connection's schema with this name, in any case; an error when there is none. */
    public Table getTable(String name) {
        try {
            DatabaseMetaData md = connection.getMetaData();
            for (String candidate : new String[] {name, name.toUpperCase(Locale.ENGLISH), name.toLowerCase(Locale.ENGLISH)}) {
                List<Column> columns = new ArrayList<Column>();
                try (ResultSet rs = md.getColumns(connection.getCatalog(), connection.getSchema(), candidate, null)) {
                    while (rs.next())
                        columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
                                rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
                }
                if (!columns.isEmpty())
                    return new Table(candidate, columns);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        throw new IllegalArgumentException("Table not found: " + name);
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            // nothing left to do
        }
    }
}
