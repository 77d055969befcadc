/*
 * Runs the task "calls" through the example host. Its processor, Calls, reads a published BSql
 * file and tries each way of building and running a statement by key against the maria database,
 * recording the outputs for the test. The processor's last call uses an unknown key, so the run
 * must fail with state 3 and name that key, after everything else has been recorded. A second
 * task, "twice", checks that a BSql file with a repeated statement id also fails the run.
 */
package com.github.obmemex.schedule2.bsql;

import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.beans.task.SQLParameters;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;
import com.github.obmemex.schedule2.face.TaskProcessor;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BSqlHandlerTest {

    /** A processor a host writes: it reads a published BSql and runs its statements by key. */
    public static class Calls extends TaskProcessor {
        /**
         * Static so the test can read what the processor recorded after the run, without holding
         * its instance. It is never cleared between runs.
         */
        static final Map<String, Object> seen = new HashMap<>();

        @Override
        public void start() throws Exception {
            // The bsqlId param selects which published BSql file is read.
            BSqlHandler bSql = jobEnvironment.readSqlFile(jobEnvironment.getParam("bsqlId"));
            DatabaseCommonUtil db = jobEnvironment.createManager("maria").getDatabaseCommonUtil();
            Map<String, Object> p = jobEnvironment.getParamMap();
            bSql.executeByKey(db, "make", p, jobEnvironment);
            bSql.executeList(db, "fill", p, jobEnvironment);
            // buildByKey keeps ? placeholders and returns the values in order, giving "...name =
            // ?[Ann]"; buildSqlByKey returns the same SQL without the values.
            SQLParameters built = bSql.buildByKey("byName", p);
            seen.put("built", built.formatSql() + Arrays.toString(built.getParameters()));
            seen.put("sql", bSql.buildSqlByKey("byName", p));
            // buildFullSqlByKey writes the values straight into the SQL: the string Bob becomes
            // 'Bob' and the number 2 stays bare.
            seen.put("full", bSql.buildFullSqlByKey("byName", Map.of("table", "bsql_c", "name", "Bob", "id", 2)));
            // buildFullSql takes the script itself rather than a key, so "#{a}, #{b}" becomes
            // "'x', 1".
            seen.put("fullScript", bSql.buildFullSql("select #{a}, #{b}", Map.of("a", "x", "b", 1)));
            seen.put("rows", bSql.executeQueryByKey(db, "byName", p, jobEnvironment));
            seen.put("beans", bSql.executeQueryBeanByKey(db, "byName", p, Row.class, jobEnvironment));
            seen.put("bean", bSql.selectBeanByKey(db, "byName", p, Row.class, jobEnvironment));
            seen.put("map", bSql.selectMapByKey(db, "byName", p, jobEnvironment));
            seen.put("value", bSql.selectValueByKey(db, "count", p, jobEnvironment));
            // The unknown key throws and fails the run. Because it is the last call, every entry
            // above is already in seen.
            bSql.executeByKey(db, "nope", p, jobEnvironment);
        }

        @Override
        protected void init() {
        }

        @Override
        public void success() {
        }

        @Override
        public void error(Exception e) {
        }

        @Override
        public void end() {
        }
    }

    /**
     * Bean target for the query methods; toString gives "id:name" so whole result lists can be
     * compared as text.
     */
    public static class Row {
        public int id;
        public String name;

        @Override
        public String toString() {
            return id + ":" + name;
        }
    }

    @Test
    void hostProcessorRunsStatementsByKey() throws Exception {
        ExampleTaskInfoService service = ExampleHost.load(Path.of("src/test/resources/bsql_tasks.json"), Path.of("example/settings.properties"));
        ExampleTaskInfoService.Run run = service.run(ExampleHost.run(service, "calls", "THREAD", JobState.NEW_TASK, ""));

        // 3 is a failed run here, while 2 is the success state the other tests expect.
        assertEquals(3, run.state);
        assertTrue(run.message.contains("找不到对应的配置 nope"), run.message);
        Map<String, Object> seen = Calls.seen;
        assertEquals("select id, name from schedule2.bsql_c where name = ?[Ann]", seen.get("built"));
        assertEquals("select id, name from schedule2.bsql_c where name = ?", seen.get("sql"));
        assertEquals("select id, name from schedule2.bsql_c where name = 'Bob' and id = 2", seen.get("full"));
        assertEquals("select 'x', 1", seen.get("fullScript"));
        assertEquals("[{id=1, name=Ann}]", seen.get("rows").toString());
        assertEquals("[1:Ann]", seen.get("beans").toString());
        assertEquals("1:Ann", seen.get("bean").toString());
        assertEquals("{id=1, name=Ann}", seen.get("map").toString());
        // The count statement comes back as a Long.
        assertEquals(2L, seen.get("value"));

        run = service.run(ExampleHost.run(service, "twice", "THREAD", JobState.NEW_TASK, ""));
        assertEquals(3, run.state);
        assertTrue(run.message.contains("id重复 x"), run.message);
    }
}
