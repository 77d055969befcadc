/*
 * Helpers shared with SequenceComponent2Test (load, maria, rows, run), plus a test of seq1. In the
 * test, a successful TIMER run moves the stored range forward, a failed run stores nothing, and a
 * THREAD run writes the values shown last.
 */
package com.github.obmemex.schedule2.component.impl;

import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SequenceComponentTest {

    static ExampleTaskInfoService load() throws Exception {
        return ExampleHost.load(Path.of("src/test/resources/seq_tasks.json"), Path.of("example/settings.properties"));
    }

    /** The MariaDB table the task file's SqlProcessors write to, with the rows of keys removed. */
    static JdbcDao maria(ExampleTaskInfoService service, String... keys) throws Exception {
        JdbcDao maria = new JdbcDao(service.databaseInfo("maria").createDataSource());
        maria.execute("create table if not exists schedule2.seq_range (id int auto_increment primary key, k varchar(20), s bigint, e bigint, f varchar(200))");
        // "?,".repeat(n - 1) plus "?" gives one placeholder per key, so two keys give "?,?". At
        // least one key is needed, because repeat throws on a negative count.
        maria.execute("delete from schedule2.seq_range where k in (" + "?,".repeat(keys.length - 1) + "?)", (Object[]) keys);
        return maria;
    }

    static String rows(JdbcDao maria, String columns, String... keys) throws Exception {
        StringBuilder text = new StringBuilder();
        // Ordered by the auto-increment id, so rows come back in the order the runs wrote them.
        String sql = "select " + columns + " from schedule2.seq_range where k in (" + "?,".repeat(keys.length - 1) + "?) order by id";
        for (var row : maria.executeQuery(sql, null, (Object[]) keys)) {
            text.append(row.values()).append(';');
        }
        return text.toString();
    }

    /**
     * Fails with the run's message whenever the state is not the expected one.
     */
    static ExampleTaskInfoService.Run run(ExampleTaskInfoService service, String task, String type, int state) throws Exception {
        ExampleTaskInfoService.Run run = service.run(ExampleHost.run(service, task, type, JobState.NEW_TASK, ""));
        assertEquals(state, run.state, run.message);
        return run;
    }

    @Test
    void timerRunsHandTheStoredRangeOnAndASuccessMovesItForward() throws Exception {
        ExampleTaskInfoService service = load();
        JdbcDao maria = maria(service, "inc", "nil");
        run(service, "seq1", "TIMER", 2);
        // src1 is moved to 250, and then a run with db "none" fails. The next successful run
        // writes 100 to 250, which shows the failed run did not store 250 as its end.
        service.updateSequence("", "src1", 250, "");
        // a failed run stores nothing: the next one starts where the last success ended
        service.updateParam("seq1", "", "db", "none");
        run(service, "seq1", "TIMER", 3);
        service.updateParam("seq1", "", "db", "maria");
        run(service, "seq1", "TIMER", 2);
        run(service, "seq1", "THREAD", 2);
        // Trace: the first run gives inc 0 to 100 and nil -1, -1; the second success gives inc 100
        // to 250; the THREAD run gives inc -9, -9 and nil nulls.
        assertEquals("[inc, 0, 100];[nil, -1, -1];[inc, 100, 250];[nil, -1, -1];[inc, -9, -9];[nil, null, null];",
                rows(maria, "k, s, e", "inc", "nil"));
        maria.close();
    }
}
