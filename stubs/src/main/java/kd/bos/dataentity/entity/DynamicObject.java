// Stand-in for the host platform (kd.bos): a record of an entity, its fields by name.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * Keeps a record's fields in an insertion-ordered map with no type metadata; getDynamicObject and
 * getDynamicObjectCollection just cast the stored value.
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The fields that are set, by name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        return D.s(get(name));
    }

    public long getLong(String name) {
        return D.l(get(name));
    }

    public int getInt(String name) {
        return D.i(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }
}
