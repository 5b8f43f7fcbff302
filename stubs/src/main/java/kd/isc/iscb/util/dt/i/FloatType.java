// Stand-in for the host platform (kd.isc.iscb): the kind of REAL columns.
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.DataType;

public class FloatType extends DataType {
}
