// Stand-in for the host platform (kd.isc.iscb): the dialect of a database whose type the user defined.
package kd.isc.iscb.util.db.type;

import kd.isc.iscb.util.db.DbType;

public class UserDefineDbType extends DbType {
}
