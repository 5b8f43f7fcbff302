// Stand-in for the host platform (kd.bos): saves entity records to the ISCB store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects)
            EntityStore.save(object);
    }
}
