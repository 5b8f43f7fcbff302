/*
 * Exercises IscTableDiffServiceImpl on H2 databases. startComp compares each listed table's
 * structure between source and target, and queryLog reports each table's state along with the
 * generated DDL in tableRemarkTag. startSyn applies that DDL to the target, and the tests check
 * the result by comparing again. The refusals cover an unknown task, a disabled task and a
 * user-defined target type, whose synchronization fails. assertRefused is shared with the copy and
 * timer tests.
 */
package kd.isc.dbc.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.dbc.platform.core.service.IscTableDiffServiceImpl;
import kd.isc.dbc.service.IscTableDiffService;
import kd.isc.iscb.util.except.IscBizException;

public class TableDiffServiceTest {

	private final IscTableDiffService service = new IscTableDiffServiceImpl();

	/**
	 * Compared with TARGET, t_cols lacks two columns on the target, t_new is missing from the
	 * target, and t_same is identical.
	 */
	private static final String[] SOURCE = {
			"CREATE TABLE t_cols (id INT NOT NULL, name VARCHAR(20), amount DECIMAL(10,2) NOT NULL)",
			"CREATE TABLE t_new (id BIGINT, note VARCHAR(50))",
			"CREATE TABLE t_same (id INT, v VARCHAR(10))"};
	private static final String[] TARGET = {
			"CREATE TABLE t_cols (id INT NOT NULL)",
			"CREATE TABLE t_same (id INT, v VARCHAR(10))"};

	@Test
	public void startCompReportsEachTable() throws Exception {
		// t_none exists on neither side, so its comparison is expected to fail.
		String number = Fixture.task(Fixture.register(Fixture.database(SOURCE), "H2"),
				Fixture.register(Fixture.database(TARGET), "H2"), true, false, "t_cols", "t_new", "t_same", "t_none");
		long diffId = service.startComp(number);
		Fixture.awaitJobs();

		List<Map<String, Object>> log = service.queryLog(diffId);
		Map<String, Object> cols = Fixture.item(log, "t_cols");
		assertEquals("SUCCESS", cols.get("comp_state"));
		String alter = (String) cols.get("tableRemarkTag");
		// The nullable name column is added as NULL, while the NOT NULL amount column gets DEFAULT
		// 0.
		assertTrue(alter, alter.contains("ALTER TABLE T_COLS ADD NAME VARCHAR(20)  NULL"));
		assertTrue(alter, alter.contains("ADD AMOUNT DECIMAL(10,2) DEFAULT 0 NOT NULL"));
		assertTrue((String) Fixture.item(log, "t_new").get("tableRemarkTag"),
				((String) Fixture.item(log, "t_new").get("tableRemarkTag")).startsWith("CREATE TABLE T_NEW (ID BIGINT"));
		// Identical structures yield OMITTED, because there is nothing to change.
		assertEquals("OMITTED", Fixture.item(log, "t_same").get("comp_state"));
		assertEquals("FAILED", Fixture.item(log, "t_none").get("comp_state"));
	}

	@Test
	public void startSynBringsTargetInLine() throws Exception {
		String target = Fixture.database(TARGET);
		String number = Fixture.task(Fixture.register(Fixture.database(SOURCE), "H2"),
				Fixture.register(target, "H2"), true, false, "t_cols", "t_new", "t_same");
		long diffId = service.startComp(number);
		Fixture.awaitJobs();
		assertEquals(1, Fixture.iscbCount("SELECT count(*) FROM t_dbc_table_diff WHERE fstate='COMPARED' AND fid=" + diffId));

		service.startSyn(diffId);
		Fixture.awaitJobs();
		List<Map<String, Object>> log = service.queryLog(diffId);
		assertEquals("SUCCESS", Fixture.item(log, "t_cols").get("syn_state"));
		assertEquals("OMITTED", Fixture.item(log, "t_same").get("syn_state"));
		assertEquals(1, Fixture.iscbCount("SELECT count(*) FROM t_dbc_table_diff WHERE fstate='SYNCHRONIZED' AND fid=" + diffId));
		// Inserting into the added columns and the new table proves the synchronized DDL took
		// effect.
		Fixture.sql(target, "INSERT INTO t_cols(id, name, amount) VALUES(1, 'a', 2.5)", "INSERT INTO t_new VALUES(1, 'b')");

		// A second comparison finds every table matching, so each item is OMITTED.
		long again = service.startComp(number);
		Fixture.awaitJobs();
		for (Map<String, Object> item : service.queryLog(again))
			assertEquals(item.toString(), "OMITTED", item.get("comp_state"));
	}

	@Test
	public void refusals() throws Exception {
		long src = Fixture.register(Fixture.database(SOURCE), "H2");
		assertRefused(() -> service.startComp("TC-none"), "TC-none，不存在");
		String disabled = Fixture.task(src, src, false, false, "t_same");
		assertRefused(() -> service.startComp(disabled), "请先启用");

		// A user-defined target type is compared, but its structure is not synchronized.
		String userDefined = Fixture.task(src, Fixture.register(Fixture.database(TARGET), "UserDefine"), true, false, "t_cols", "t_new");
		// A UserDefine target can still be compared; only the synchronization fails.
		long diffId = service.startComp(userDefined);
		Fixture.awaitJobs();
		service.startSyn(diffId);
		Fixture.awaitJobs();
		for (Map<String, Object> item : service.queryLog(diffId)) {
			assertEquals("FAILED", item.get("syn_state"));
			assertEquals("自定义数据库类型不支持创建表或者添加表字段。", item.get("tableRemark"));
		}
		// A diff whose synchronization ended FAILED is refused, and the message quotes that state.
		assertRefused(() -> service.startSyn(diffId), "状态[FAILED]");
	}

	/**
	 * Passes only when the call throws IscBizException containing the message. Returning normally
	 * fails the test, and any other exception propagates.
	 */
	static void assertRefused(Runnable call, String message) {
		try {
			call.run();
			fail("not refused: " + message);
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
