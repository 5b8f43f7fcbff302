// Stand-in for the host platform (kd.bos): loads entity records from the ISCB store (every field,
// whatever field list is asked for; the cache is the store itself).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.loadSingle(entity, new QFilter("id", "=", pk));
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return EntityStore.loadSingle(entity, filters);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return EntityStore.loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
