/*
 * Runs one parameterised update on the ISCB database over its own connection, which is closed in
 * finally, and returns the number of affected rows.
 */
package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;

public class Util {

	/**
	 * 在ISCB库上执行一条更新语句
	 */
	public static int executeSQL(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.__getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
