// Stand-in for the host platform (kd.bos): reads and writes entity records in the ISCB store through
// the entity metadata (iscb-host-entities.properties, dbc-entities.properties). Field x is column fx,
// the id is fid, a reference x is column fxid and loads the referred record, and an entry collection
// loads its rows (fid the head's id, fentryid the row's id) in fseq order.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Turns entity reads and writes into SQL on the ISCB store: META maps each entity to its table, an
 * entity's field to the entity it refers to, and an entry field to "entry:" plus its table. load
 * builds a WHERE clause from the filters' conditions, turns each row into a DynamicObject through
 * toObject, then attaches the entry rows. save tries an UPDATE by fid and inserts only when no row
 * changed.
 */
public final class EntityStore {

    private static final Properties META = new Properties();
    private static final String ENTRY = "entry:";

    static {
        for (String name : new String[] {"iscb-host-entities.properties", "dbc-entities.properties"}) {
            try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream(name)) {
                META.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    private EntityStore() {
    }

    public static List<DynamicObject> load(String entity, QFilter... filters) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table(entity)).append(" WHERE 1=1");
        List<Object> values = new ArrayList<Object>();
        for (QFilter filter : filters) {
            for (Object[] c : filter.getConditions()) {
                sql.append(" AND ").append(column(entity, (String) c[0])).append(' ').append(c[1]).append(" ?");
                values.add(c[2] instanceof DynamicObject ? ((DynamicObject) c[2]).getPkValue() : c[2]);
            }
        }
        List<DynamicObject> objects = new ArrayList<DynamicObject>();
        for (DataRow row : query(sql.toString(), values))
            objects.add(toObject(entity, entity, row));
        for (DynamicObject object : objects)
            for (String field : META.stringPropertyNames())
                if (field.startsWith(entity + ".") && META.getProperty(field).startsWith(ENTRY))
                    object.set(field.substring(entity.length() + 1), loadEntry(field, object.getPkValue()));
        return objects;
    }

    public static DynamicObject loadSingle(String entity, QFilter... filters) {
        List<DynamicObject> objects = load(entity, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** Updates the record with the object's id, or inserts it when there is none. */
    public static void save(DynamicObject object) {
        String entity = object.getEntityName();
        List<String> columns = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : object.getValues().entrySet()) {
            Object value = e.getValue();
            if (!(value instanceof DynamicObjectCollection) && !"id".equals(e.getKey())) {
                columns.add(column(entity, e.getKey()));
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        values.add(object.getPkValue());
        List<Integer> types = Collections.nCopies(values.size(), Types.NULL);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            String update = "UPDATE " + table(entity) + " SET " + String.join("=?,", columns) + "=? WHERE fid=?";
            if (DbUtil.executeUpdate(cn, update, values, types) == 0) {
                String insert = "INSERT INTO " + table(entity) + "(" + String.join(",", columns) + ",fid) VALUES("
                        + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                DbUtil.executeUpdate(cn, insert, values, types);
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private static DynamicObjectCollection loadEntry(String scope, Object headId) {
        String table = META.getProperty(scope).substring(ENTRY.length());
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DataRow row : query("SELECT * FROM " + table + " WHERE fid=? ORDER BY fseq", Collections.singletonList(headId)))
            rows.add(toObject(table, scope, row));
        return rows;
    }

    private static DynamicObject toObject(String entity, String scope, DataRow row) {
        DynamicObject object = new DynamicObject(entity);
        boolean entry = !scope.equals(entity);
        for (String column : row.columns()) {
            if (entry && "fid".equals(column))
                continue;
            // For example, a head's column fname becomes field name and fid becomes id; in an
            // entry row, fentryid becomes id and fid is skipped.
            String field = column.equals(entry ? "fentryid" : "fid") ? "id" : column.substring(1);
            String refEntity = field.endsWith("id") ? META.getProperty(scope + "." + field.substring(0, field.length() - 2)) : null;
            if (refEntity == null)
                object.set(field, row.get(column));
            else
                object.set(field.substring(0, field.length() - 2), reference(refEntity, row.get(column)));
        }
        return object;
    }

    /** The referred record; the raw id when its entity is not kept in this store (such as users). */
    private static Object reference(String entity, Object id) {
        if (id == null || !META.containsKey(entity))
            return id;
        return loadSingle(entity, new QFilter("id", "=", id));
    }

    private static String table(String entity) {
        String table = META.getProperty(entity);
        if (table == null)
            throw new IllegalArgumentException("Unknown entity: " + entity);
        return table;
    }

    private static String column(String entity, String field) {
        if ("id".equals(field))
            return "fid";
        // A field that names a referred entity in META maps to column f<field>id, the same name
        // toObject reads back.
        return META.containsKey(entity + "." + field) ? "f" + field + "id" : "f" + field;
    }

    private static List<DataRow> query(String sql, List<Object> values) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<Integer> types = Collections.nCopies(values.size(), Types.NULL);
            List<DataRow> rows = new ArrayList<DataRow>();
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);
            for (DataRow row = reader.read(); row != null; row = reader.read())
                rows.add(row);
            return rows;
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
