// Stand-in for the host platform (kd.isc.iscb): the kind of VARCHAR columns.
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.DataType;

public class StringType extends DataType {
}
