// Stand-in for the host platform (kd.bos): connections to the ISCB store, an H2 database whose JDBC
// URL is the system property iscb.url. The first connection creates the host's and the module's
// tables from their schema files.
package kd.bos.db.tx;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.tools.RunScript;

public final class TX {

    public static final String URL_PROPERTY = "iscb.url";
    private static final String[] SCHEMAS = {"iscb-host-schema.sql", "dbc-schema.sql"};
    private static boolean created;

    private TX() {
    }

    public static Connection getConnection(String route, boolean readOnly) {
        return open();
    }

    public static Connection __getConnection(String route, boolean readOnly) {
        return open();
    }

    public static Connection __getAloneConnection(String route, boolean readOnly, String table) {
        return open();
    }

    private static synchronized Connection open() {
        try {
            Connection cn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, "jdbc:h2:mem:iscb;DB_CLOSE_DELAY=-1"));
            if (!created) {
                for (String schema : SCHEMAS) {
                    try (Reader r = new InputStreamReader(TX.class.getClassLoader().getResourceAsStream(schema), StandardCharsets.UTF_8)) {
                        RunScript.execute(cn, r);
                    }
                }
                created = true;
            }
            return cn;
        } catch (SQLException | java.io.IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
