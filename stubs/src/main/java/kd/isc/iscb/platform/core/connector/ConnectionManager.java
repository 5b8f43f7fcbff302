// Stand-in for the host platform (kd.isc.iscb): opens the database that an isc_database_link record
// names (its JDBC URL, user, password and database type; the type UserDefine is user-defined).
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.type.UserDefineDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Reads the link's URL, user, password and type from the ISCB store, then opens a plain JDBC
 * connection; an unknown link or a failed connect raises IscBizException.
 */
public final class ConnectionManager {

    private ConnectionManager() {
    }

    public static ConnectionWrapper getConnection(long dblinkId) {
        Connection cn = TX.getConnection("ISCB", true);
        DataRow link;
        try {
            link = DbUtil.executeRow(cn, "SELECT furl,fuser,fpassword,fdatabase_type FROM isc_database_link WHERE fid=?",
                    Collections.singletonList(dblinkId), Collections.singletonList(Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
        if (link == null)
            throw new IscBizException("Database link not found: " + dblinkId);
        DbType type = "UserDefine".equalsIgnoreCase(D.s(link.get("fdatabase_type"))) ? new UserDefineDbType() : new DbType();
        try {
            Connection c = DriverManager.getConnection(D.s(link.get("furl")), D.s(link.get("fuser")), D.s(link.get("fpassword")));
            return new JdbcConnectionWrapper(c, new JdbcConnectionFactory(type));
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }
}
