/*
 * Runs tasks of runs_tasks.json through ExampleHost and checks what the in-memory service records.
 * The cases are a successful run and its own log file, a bean class that cannot be loaded, and a
 * retry of a failed run. The retry skips the step the failed run finished and drops the versioned
 * work tables on success, unless a processor turns deleteTempTable off. State 2 is success and 3
 * is failure.
 */
package com.github.obmemex.schedule2.job;

import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.component.BaseTaskProcessor;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobManagerTest {

    /** A host's processor that keeps its work tables. */
    public static class KeepTables extends BaseTaskProcessor {
        @Override
        protected void init() throws Exception {
            // Turning deleteTempTable off after the base setup keeps the work tables once the run
            // ends; the runsKeep case checks this.
            super.init();
            jobEnvironment.setDeleteTempTable(false);
        }
    }

    /**
     * A new service per test, so each test gets its own run ids and its own temporary log folder.
     */
    static ExampleTaskInfoService load() throws Exception {
        return ExampleHost.load(Path.of("src/test/resources/runs_tasks.json"), Path.of("example/settings.properties"));
    }

    @Test
    void runEndsInSuccessWithItsOwnLogFile() throws Exception {
        ExampleTaskInfoService service = load();
        String runId = ExampleHost.run(service, "runsHello", "THREAD", JobState.NEW_TASK, "");

        ExampleTaskInfoService.Run run = service.run(runId);
        assertEquals(2, run.state, run.message);
        assertEquals("success", run.message);
        // The log file is named after the task's name, "runs hello", and the run id, inside the
        // service's local path.
        Path file = Path.of(service.getLocalPath(), "runs hello-" + runId + ".log");
        // The service's copy of the log must match the file byte for byte, size included.
        assertEquals(Files.readString(file), run.logText);
        assertEquals(Files.size(file), run.logSize);
        // The version line carries the version stored in the run's flowInfo together with the task
        // name.
        assertTrue(run.logText.contains("生成版本号-[" + run.flowInfo.getVersion() + " , runs hello]"), run.logText);
        assertTrue(run.logText.contains("生成序列号-[0]"));
        assertTrue(run.logText.contains("[greet , hello host]"));
        assertTrue(run.logText.contains("释放锁-[runsLock"));
    }

    @Test
    void beanThatIsNoClassEndsInFailure() throws Exception {
        ExampleTaskInfoService service = load();
        ExampleTaskInfoService.Run run = service.run(ExampleHost.run(service, "runsNoClass", "THREAD", JobState.NEW_TASK, ""));
        assertEquals(3, run.state);
        // The run's message starts with the class loading failure, and the same exception reaches
        // the log.
        assertTrue(run.message.startsWith("java.lang.ClassNotFoundException: com.github.obmemex.schedule2.NoSuchProcessor"), run.message);
        assertTrue(run.logText.contains("异常信息-[java.lang.ClassNotFoundException"));
    }

    @Test
    void retrySkipsTheDoneStepAndDropsTheWorkTablesOnSuccess() throws Exception {
        ExampleTaskInfoService service = load();
        JdbcDao maria = new JdbcDao(service.databaseInfo("maria").createDataSource());
        // Without the source table the first run fails partway, after step w1 has finished.
        maria.execute("drop table if exists schedule2.runs_retry_src");
        String failedId = ExampleHost.run(service, "runsRetry", "THREAD", JobState.NEW_TASK, "");
        ExampleTaskInfoService.Run failed = service.run(failedId);
        assertEquals(3, failed.state);
        assertTrue(failed.message.contains("runs_retry_src"), failed.message);
        // A failed run still goes through the error handler and end().
        assertTrue(failed.logText.contains("执行任务异常方法开始") && failed.logText.contains("执行任务end()方法"));
        // The retry keeps the stored version, so it works on this same versioned table.
        String work = "runs_tpl_" + failed.flowInfo.getVersion();

        maria.execute("create table schedule2.runs_retry_src (name varchar(40))");
        maria.execute("insert into schedule2.runs_retry_src values ('src')");
        // LAST_FAIL with the failed run's id makes this run a retry of that one.
        ExampleTaskInfoService.Run retried = service.run(ExampleHost.run(service, "runsRetry", "THREAD", JobState.LAST_FAIL, failedId));
        assertEquals(2, retried.state, retried.message);
        // The log records w1 as skipped and never as executed, because the failed run had already
        // done it.
        assertTrue(retried.logText.contains("跳过-[w1 , make]"), retried.logText);
        assertFalse(retried.logText.contains("执行-[w1"));
        assertTrue(retried.logText.contains("表状态-[schedule2." + work + " , false]"));
        String exists = "select count(1) from information_schema.tables where table_schema = 'schedule2' and table_name = ?";
        // No row in information_schema means the work table was dropped after the retry succeeded.
        assertEquals(0, maria.getIntValue(exists, work).intValue());

        // a processor that sets deleteTempTable false keeps them
        ExampleTaskInfoService.Run kept = service.run(ExampleHost.run(service, "runsKeep", "THREAD", JobState.NEW_TASK, ""));
        assertEquals(2, kept.state, kept.message);
        // The kept table still exists, so the test drops it itself.
        assertEquals(1, maria.getIntValue(exists, "runs_tpl_" + kept.flowInfo.getVersion()).intValue());
        maria.execute("drop table schedule2.runs_tpl_" + kept.flowInfo.getVersion());
        maria.close();
    }
}
