// Stand-in for the host platform (kd.isc.iscb): runs SQL with its values bound as parameters.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.io.ObjectReader;

public final class DbUtil {

    private DbUtil() {
    }

    /** Reads the rows as they are asked for; the statement closes at the end or with the connection. */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<Integer> types) {
        try {
            final PreparedStatement ps = prepare(cn, sql, values, types);
            ps.setFetchSize(1000);
            final ResultSet rs = ps.executeQuery();
            final ResultSetMetaData md = rs.getMetaData();
            return new ObjectReader<DataRow>() {
                @Override
                public DataRow read() {
                    try {
                        if (ps.isClosed() || !rs.next()) {
                            ps.close();
                            return null;
                        }
                        DataRow row = new DataRow();
                        for (int i = 1; i <= md.getColumnCount(); i++)
                            row.put(md.getColumnLabel(i), rs.getObject(i));
                        return row;
                    } catch (SQLException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
            };
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static List<DataRow> executeList(Connection cn, String sql, List<?> values, List<Integer> types) {
        ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
        List<DataRow> rows = new ArrayList<DataRow>();
        for (DataRow row = reader.read(); row != null; row = reader.read())
            rows.add(row);
        return rows;
    }

    public static DataRow executeRow(Connection cn, String sql, List<?> values, List<Integer> types) {
        List<DataRow> rows = executeList(cn, sql, values, types);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static int executeUpdate(Connection cn, String sql, List<?> values, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, values, types)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static int executeUpdate(JdbcConnectionWrapper cn, String sql) {
        try (Statement st = cn.getConnection().createStatement()) {
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static void executeBatch(Connection cn, String sql, List<List<Object>> batch, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (List<Object> values : batch) {
                bind(ps, values, types);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** Closes the connection; with commit set, what it left open is committed first. */
    public static void close(Connection cn, boolean commit) {
        if (cn == null)
            return;
        try {
            if (commit && !cn.getAutoCommit())
                cn.commit();
        } catch (SQLException e) {
            // closing goes on
        }
        try {
            cn.close();
        } catch (SQLException e) {
            // nothing left to do
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<?> values, List<Integer> types) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        bind(ps, values, types);
        return ps;
    }

    private static void bind(PreparedStatement ps, List<?> values, List<Integer> types) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null)
                ps.setNull(i + 1, types.get(i));
            else
                ps.setObject(i + 1, values.get(i));
        }
    }

    private static IllegalStateException failure(String sql, SQLException e) {
        return new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
    }
}
