/*
 * Checks the timer path of TableCopyTaskUtil. A per-second cron task with an expiry runs a few
 * times and then stops on its own. A task with no expiry stops once it is disabled. An invalid
 * cron is refused with the cron quoted in the message. Auto-create is on for these tasks, so each
 * target starts empty.
 */
package kd.isc.dbc.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TableCopyTimerTest {

	private static DynamicObject timedTask(String target, String cron, String expiry) throws Exception {
		String source = Fixture.database("CREATE TABLE orders (id INT, region VARCHAR(10))", "INSERT INTO orders VALUES (1,'north'),(2,'south')");
		String number = Fixture.task(Fixture.register(source, "H2"), Fixture.register(target, "H2"), true, true, "orders");
		// expiry is an SQL expression spliced into the update, such as a DATEADD call or NULL.
		Fixture.iscb("UPDATE t_dbc_table_copy SET fschedule=?, fexpired_time=" + expiry + " WHERE fnumber=?", cron, number);
		return BusinessDataServiceHelper.loadSingle("dbc_table_copy", new QFilter[] {new QFilter("number", "=", number)});
	}

	private static long runs(DynamicObject task, String state) throws Exception {
		return Fixture.iscbCount("SELECT count(*) FROM t_dbc_table_copy_log WHERE fstate='" + state + "' AND ftable_copyid=" + task.getPkValue());
	}

	@Test
	public void timerStartsRunsUntilExpiryOrDisabling() throws Exception {
		String target = Fixture.database();
		DynamicObject task = timedTask(target, "* * * * * ?", "DATEADD(MILLISECOND, 3500, LOCALTIMESTAMP)");
		TableCopyTaskUtil.createTimerJob(task);
		Fixture.awaitJobs();
		long runs = runs(task, "SUCCESS");
		// A 3.5 s expiry with a per-second cron allows 2 to 4 successful runs, leaving room for
		// timing jitter.
		assertTrue("runs: " + runs, runs >= 2 && runs <= 4);
		// The task's trigger count must equal its number of successful runs.
		assertEquals(runs, Fixture.iscbCount("SELECT ftrigged_count FROM t_dbc_table_copy WHERE fid=" + task.getPkValue()));
		// Each run created the missing target table or replaced its rows.
		assertEquals(2, Fixture.count(target, "SELECT count(*) FROM orders"));

		DynamicObject endless = timedTask(Fixture.database(), "* * * * * ?", "NULL");
		TableCopyTaskUtil.createTimerJob(endless);
		Thread.sleep(1500);
		TableCopyTaskUtil.disableTimerJob(endless);
		Thread.sleep(200);
		TableCopyTaskUtil.disableTimerJob(endless);
		Fixture.awaitJobs();
		long stopped = runs(endless, "SUCCESS");
		// After another 1.5 s the success count is unchanged, which shows no firing survived the
		// disabling.
		Thread.sleep(1500);
		assertTrue("runs: " + stopped, stopped >= 1);
		assertEquals(stopped, runs(endless, "SUCCESS"));
	}

	@Test
	public void invalidCronIsRefused() throws Exception {
		// 61 is outside the 0 to 59 range of the seconds field.
		DynamicObject task = timedTask(Fixture.database(), "61 * * * * ?", "NULL");
		TableDiffServiceTest.assertRefused(() -> TableCopyTaskUtil.createTimerJob(task), "61 * * * * ?");
	}
}
