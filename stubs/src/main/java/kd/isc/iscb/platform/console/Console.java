// Stand-in for the host platform: plays the host's part of calling the module. It runs the SQL files
// given as arguments on the ISCB store (in place of the host's forms where users register database
// links, databases, tables and copy tasks), then reads commands from standard input, one a line,
// calls the module's classes and prints what comes back. At the end of input it waits until no job
// is waiting or running.
package kd.isc.iscb.platform.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.dbc.platform.core.TableCopyTaskUtil;
import kd.isc.dbc.platform.core.service.IscTableCopyServiceImpl;
import kd.isc.dbc.platform.core.service.IscTableDiffServiceImpl;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

import org.h2.tools.RunScript;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            for (String file : args) {
                try (Reader r = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                    RunScript.execute(cn, r);
                }
            }
        } finally {
            DbUtil.close(cn, true);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length != 3) {
                System.out.println(line.trim().isEmpty() ? "" : "usage: <service> <method> <argument>");
                continue;
            }
            try {
                print(call(words[0] + " " + words[1], words[2]));
            } catch (IscBizException e) {
                System.out.println(e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        JobEngine.awaitIdle();
    }

    private static Object call(String command, String arg) {
        switch (command) {
            case "IscTableCopyService start":
                return new IscTableCopyServiceImpl().start(arg);
            case "IscTableCopyService queryLog":
                return new IscTableCopyServiceImpl().queryLog(Long.parseLong(arg));
            case "IscTableCopyService restart":
                return new IscTableCopyServiceImpl().restart(Long.parseLong(arg));
            case "IscTableDiffService startComp":
                return new IscTableDiffServiceImpl().startComp(arg);
            case "IscTableDiffService startSyn":
                return new IscTableDiffServiceImpl().startSyn(Long.parseLong(arg));
            case "IscTableDiffService queryLog":
                return new IscTableDiffServiceImpl().queryLog(Long.parseLong(arg));
            case "TableCopyTaskUtil createTimerJob":
                TableCopyTaskUtil.createTimerJob(task(arg));
                return "OK";
            case "TableCopyTaskUtil disableTimerJob":
                TableCopyTaskUtil.disableTimerJob(task(arg));
                return "OK";
            default:
                return "unknown command: " + command;
        }
    }

    private static DynamicObject task(String number) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle("dbc_table_copy",
                new QFilter[] {new QFilter("number", "=", number)});
        if (task == null)
            throw new IscBizException("No copy task numbered " + number);
        return task;
    }

    private static void print(Object result) {
        if (!(result instanceof List)) {
            System.out.println(result);
            return;
        }
        for (Object item : (List<?>) result) {
            Map<Object, Object> fields = new TreeMap<Object, Object>((Map<?, ?>) item);
            // A long text (such as an error's stack trace) shows its first line only.
            fields.replaceAll((k, v) -> v instanceof String && ((String) v).trim().contains("\n")
                    ? ((String) v).split("\r?\n")[0] + " ..." : v instanceof String ? ((String) v).trim() : v);
            System.out.println(fields);
        }
    }
}
