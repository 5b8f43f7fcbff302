// Stand-in for the host platform (kd.bos): queries on entity records in the ISCB store.
package kd.bos.servicehelper;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.load(entity, filters).isEmpty();
    }
}
