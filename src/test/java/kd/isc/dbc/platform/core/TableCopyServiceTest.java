/*
 * Drives IscTableCopyServiceImpl end to end against in-memory H2 source and target databases
 * registered through Fixture. Each test waits for the job engine to go idle before reading the
 * per-table log from queryLog and counting target rows directly. The cases cover a run with a
 * filtered table, a plain table and a table missing on the target; a restart after the missing
 * table is created; the automatic retry of a failed run; and the messages with which start refuses
 * a request.
 */
package kd.isc.dbc.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.dbc.platform.core.service.IscTableCopyServiceImpl;
import kd.isc.dbc.service.IscTableCopyService;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;

public class TableCopyServiceTest {

	private final IscTableCopyService service = new IscTableCopyServiceImpl();

	/**
	 * In orders, the rows with ids 1, 3, 4 and 5 match region = 'north', so the filtered copy
	 * moves 4 rows, one of them with a null amount.
	 */
	private static String source() throws Exception {
		return Fixture.database(
				"CREATE TABLE orders (id INT, region VARCHAR(10), amount DECIMAL(10,2))",
				"INSERT INTO orders VALUES (1,'north',1.5),(2,'south',2),(3,'north',3),(4,'north',null),(5,'north',5)",
				"CREATE TABLE customer (id INT, name VARCHAR(20))",
				"INSERT INTO customer VALUES (1,'Ann'),(2,'Bob')",
				"CREATE TABLE absent (id INT)", "INSERT INTO absent VALUES (7)");
	}

	@Test
	public void startCopiesRowsAndQueryLogShowsThem() throws Exception {
		// The target already holds a north row (id 1) and a south row (id 8), to show which rows
		// the filter replaces. absent is not created here, and auto-create is off.
		String target = Fixture.database("CREATE TABLE orders (id INT, region VARCHAR(10), amount DECIMAL(10,2))",
				"INSERT INTO orders VALUES (1,'north',9),(8,'south',8)", "CREATE TABLE customer (id INT, name VARCHAR(20))");
		String number = Fixture.task(Fixture.register(source(), "H2"), Fixture.register(target, "H2"), true, false,
				"orders|region = 'north'", "customer", "absent");
		long logId = service.start(number);
		Fixture.awaitJobs();

		List<Map<String, Object>> log = service.queryLog(logId);
		assertEquals("SUCCESS", Fixture.item(log, "orders").get("state"));
		assertEquals(4L, Fixture.item(log, "orders").get("rowCount"));
		assertEquals(2L, Fixture.item(log, "customer").get("rowCount"));
		assertEquals("FAILED", Fixture.item(log, "absent").get("state"));
		assertEquals("目标库中数据表ABSENT不存在，且未设置自动建表。", Fixture.item(log, "absent").get("tableRemark"));
		// The filter's rows on the target are replaced, the others kept.
		assertEquals(5, Fixture.count(target, "SELECT count(*) FROM orders"));
		// The delete removes only id 1, leaving id 8; inserting the 4 north rows then gives 1 + 4
		// = 5 rows.
		assertEquals(1, Fixture.count(target, "SELECT count(*) FROM orders WHERE id=8"));
		assertEquals(0, Fixture.count(target, "SELECT count(*) FROM orders WHERE id=1 AND amount=9"));
		// One failed item makes the whole log FAILED, while the two copied tables count as
		// successes.
		assertEquals(1, Fixture.iscbCount("SELECT count(*) FROM t_dbc_table_copy_log WHERE fstate='FAILED' "
				+ "AND fsuccess_count=2 AND ffailed_count=1 AND ftotal_bytes_count>0 AND fid=" + logId));
	}

	@Test
	public void restartCopiesTheFailedTables() throws Exception {
		String target = Fixture.database("CREATE TABLE customer (id INT, name VARCHAR(20))");
		String number = Fixture.task(Fixture.register(source(), "H2"), Fixture.register(target, "H2"), true, false,
				"customer", "absent");
		long logId = service.start(number);
		Fixture.awaitJobs();
		// The missing table is created between runs, so the restarted item can succeed.
		Fixture.sql(target, "CREATE TABLE absent (id INT)");

		assertTrue(service.restart(logId));
		Fixture.awaitJobs();
		List<Map<String, Object>> log = service.queryLog(logId);
		assertEquals("SUCCESS", Fixture.item(log, "absent").get("state"));
		// Only the failed item is run again: absent reaches 2 executions while customer stays at
		// 1, and customer still holds 2 rows, not 4.
		assertEquals(2, Fixture.item(log, "absent").get("exeCount"));
		assertEquals(1, Fixture.item(log, "customer").get("exeCount"));
		assertEquals(2, Fixture.count(target, "SELECT count(*) FROM customer"));
		// Once the restart completes the log, a further restart is refused.
		TableDiffServiceTest.assertRefused(() -> service.restart(logId), "数据表复制日志状态为：完成");
	}

	@Test
	public void failedRunRetriesWhileRetriesAreLeft() throws Exception {
		long src = Fixture.register(source(), "H2");
		String number = Fixture.task(src, Fixture.register(Fixture.database(), "H2"), true, false, "absent");
		Fixture.iscb("UPDATE t_dbc_table_copy SET fretry_count=1, fretry_interval='1' WHERE fnumber=?", number);
		long logId = service.start(number);
		long deadline = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s until a second job instance owned by the log exists, which shows a
		// retry was scheduled.
		while (Fixture.iscbCount("SELECT count(*) FROM isc_job_inst WHERE fjob_owner=" + logId) < 2
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		CronJobUtil.disable(logId);
		Fixture.awaitJobs();
		// Exactly one DBC-titled instance for this log is expected, and the log is back in READY
		// with fexe_count 1.
		assertEquals(1, Fixture.iscbCount("SELECT count(*) FROM isc_job_inst WHERE ftitle LIKE 'DBC\uff1a%' AND fjob_owner=" + logId));
		assertEquals(1, Fixture.iscbCount("SELECT count(*) FROM t_dbc_table_copy_log WHERE fstate='READY' AND fexe_count=1 AND fid=" + logId));
	}

	@Test
	public void refusals() throws Exception {
		long src = Fixture.register(source(), "H2");
		TableDiffServiceTest.assertRefused(() -> service.start("TC-none"), "TC-none，不存在");
		String disabled = Fixture.task(src, src, false, false, "customer");
		TableDiffServiceTest.assertRefused(() -> service.start(disabled), "请先启用");
		String running = Fixture.task(src, src, true, false, "customer");
		// Inserting a RUNNING log row with a current modify time makes the task look as if a run
		// were in progress.
		Fixture.iscb("INSERT INTO t_dbc_table_copy_log(fid,fstate,fmodifytime,ftable_copyid) "
				+ "SELECT fid+1,'RUNNING',LOCALTIMESTAMP,fid FROM t_dbc_table_copy WHERE fnumber=?", running);
		TableDiffServiceTest.assertRefused(() -> service.start(running), "正在执行必须结束后才能再次执行");
	}
}
