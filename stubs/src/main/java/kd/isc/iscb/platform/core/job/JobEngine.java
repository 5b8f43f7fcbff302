// Stand-in for the host platform (kd.isc.iscb): the job engine. Each submitted job is recorded in
// isc_job_inst; when it is due, it is restored from that record through the factory registered for
// its type and run on a worker thread.
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public final class JobEngine {

    private static final Logger LOGGER = Logger.getLogger(JobEngine.class.getName());
    private static final Object LOCK = new Object();
    private static final Map<ScheduledFuture<?>, Long> PENDING = new ConcurrentHashMap<ScheduledFuture<?>, Long>();
    private static final ScheduledExecutorService WORKERS = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "job-worker");
        t.setDaemon(true);
        return t;
    });
    private static int active;

    private JobEngine() {
    }

    public static long submit(Job job) {
        return submitX(job, null, 0L);
    }

    public static long submit(Job job, Timestamp time) {
        return submitX(job, time, 0L);
    }

    /** Runs the job at the given time (now when null) and gives the new job instance's id. */
    public static long submitX(Job job, Timestamp time, long creator) {
        long id = IDService.get().genLongId();
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, "INSERT INTO isc_job_inst(fid,fjob_owner,ftype,ftitle,fparam) VALUES(?,?,?,?,?)",
                    D.asList(id, job.getOwnerId(), job.getFactory().getType(), job.getTitle(), job.getParam()),
                    D.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
        } finally {
            DbUtil.close(cn, true);
        }
        long delay = time == null ? 0L : Math.max(0L, time.getTime() - System.currentTimeMillis());
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<ScheduledFuture<?>>();
        synchronized (LOCK) {
            active++;
            self.set(WORKERS.schedule(() -> run(id, self), delay, TimeUnit.MILLISECONDS));
            PENDING.put(self.get(), job.getOwnerId());
        }
        return id;
    }

    /** Cancels the jobs of this owner that have not started yet. */
    public static void cancelPending(long ownerId) {
        synchronized (LOCK) {
            for (Iterator<Map.Entry<ScheduledFuture<?>, Long>> it = PENDING.entrySet().iterator(); it.hasNext();) {
                Map.Entry<ScheduledFuture<?>, Long> e = it.next();
                if (e.getValue() == ownerId && e.getKey().cancel(false)) {
                    it.remove();
                    active--;
                }
            }
            LOCK.notifyAll();
        }
    }

    /** Waits until no job is waiting for its time or running. */
    public static void awaitIdle() throws InterruptedException {
        synchronized (LOCK) {
            while (active > 0)
                LOCK.wait();
        }
    }

    private static void run(long id, AtomicReference<ScheduledFuture<?>> self) {
        synchronized (LOCK) {
            PENDING.remove(self.get());
        }
        try {
            Connection cn = TX.getConnection("ISCB", true);
            DataRow inst;
            try {
                inst = DbUtil.executeRow(cn, "SELECT ftype,ftitle,fparam FROM isc_job_inst WHERE fid=?",
                        Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
            } finally {
                DbUtil.close(cn, true);
            }
            restore(D.s(inst.get("ftype")), D.s(inst.get("ftitle")), D.s(inst.get("fparam"))).runX();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "job instance " + id + " failed", e);
        } finally {
            synchronized (LOCK) {
                active--;
                LOCK.notifyAll();
            }
        }
    }

    private static Job restore(String type, String title, String param) {
        for (JobFactory factory : ServiceLoader.load(JobFactory.class))
            if (factory.getType().equals(type))
                return factory.restore(title, param);
        throw new IllegalStateException("No job factory for type " + type);
    }
}
