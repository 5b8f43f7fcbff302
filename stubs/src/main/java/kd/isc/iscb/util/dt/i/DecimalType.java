// Stand-in for the host platform (kd.isc.iscb): the kind of DECIMAL, NUMERIC columns.
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.DataType;

public class DecimalType extends DataType {
}
