// Stand-in for the host platform (kd.isc.iscb): the value kind of a column.
package kd.isc.iscb.util.dt;

import java.sql.Types;

import kd.isc.iscb.util.dt.i.DecimalType;
import kd.isc.iscb.util.dt.i.DoubleType;
import kd.isc.iscb.util.dt.i.FloatType;
import kd.isc.iscb.util.dt.i.IntegerType;
import kd.isc.iscb.util.dt.i.LongType;
import kd.isc.iscb.util.dt.i.StringType;
import kd.isc.iscb.util.dt.i.StringType2;

public class DataType {

    /** The kind of a JDBC type code (java.sql.Types). */
    public static DataType of(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return new IntegerType();
            case Types.BIGINT:
                return new LongType();
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new DecimalType();
            case Types.FLOAT:
            case Types.DOUBLE:
                return new DoubleType();
            case Types.REAL:
                return new FloatType();
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
                return new StringType();
            case Types.CHAR:
            case Types.NCHAR:
                return new StringType2();
            default:
                return new DataType();
        }
    }
}
