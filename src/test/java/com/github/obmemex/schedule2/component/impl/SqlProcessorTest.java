/*
 * Runs the maria, ck, lists and bad tasks from bsql_tasks.json through the host. Final table
 * contents are read back over a separate connection, and the run log is checked for the lines its
 * statements write. This covers statement order and stop on MariaDB, mutations and merges on
 * ClickHouse, lists run under a lock, and a failing statement.
 */
package com.github.obmemex.schedule2.component.impl;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlProcessorTest {

    private final ExampleTaskInfoService service;

    SqlProcessorTest() throws Exception {
        service = ExampleHost.load(Path.of("src/test/resources/bsql_tasks.json"), Path.of("example/settings.properties"));
    }

    private ExampleTaskInfoService.Run run(String task) throws Exception {
        return service.run(ExampleHost.run(service, task, "THREAD", JobState.NEW_TASK, ""));
    }

    /**
     * Opens and closes its own DAO for each query, so no connection outlives the check.
     */
    private String rows(String db, String sql) throws Exception {
        JdbcDao dao = new JdbcDao(service.databaseInfo(db).createDataSource());
        try {
            return dao.executeQuery(sql, null).toString();
        } finally {
            dao.close();
        }
    }

    @Test
    void mariaDbStatementTypesRunInOrderUntilStop() throws Exception {
        ExampleTaskInfoService.Run run = run("maria");

        assertEquals(2, run.state, run.message);
        assertEquals("[{id=1, name=Ann/Ann!/2}, {id=2, name=B/Ann!/2}]", rows("maria", "select * from schedule2.bsql_t order by id"));
        assertEquals("[{id=9, name=old}]", rows("maria", "select * from schedule2.bsql_old"));
        // The log carries the fields of the statement that dropped rows, including the count of 2
        // it recorded.
        assertTrue(run.logText.contains("drop rows , end , count , 2"), run.logText);
        assertTrue(run.logText.contains("kept , old rows 1"), run.logText);
    }

    @Test
    void clickHouseMutationsAndMergeWaitForTheirResult() throws Exception {
        ExampleTaskInfoService.Run run = run("ck");

        assertEquals(2, run.state, run.message);
        // Rows 2 and 4 show up in both tables, so the move ran after the merge and the update had
        // finished.
        assertEquals("[{id=1, name=up}, {id=2, name=m2}, {id=4, name=m4}]", rows("ck", "select * from schedule2.bsql_ck order by id"));
        assertEquals("[{id=2, name=m2}, {id=4, name=m4}]", rows("ck", "select * from default.bsql_ck_moved order by id"));
    }

    @Test
    @Timeout(30)
    void listsRunUnderTheirLockAndReleaseIt() throws Exception {
        ExampleTaskInfoService.Run run = run("lists");

        assertEquals(2, run.state, run.message);
        assertEquals("[{id=1}, {id=2}, {id=3}, {id=4}]", rows("maria", "select * from schedule2.bsql_l order by id"));
        // After the run, unlocking EPS-BSQL throws, so the lock is no longer held.
        assertThrows(SysException.class, () -> service.createLock().unlock("EPS-BSQL", null, "", "unknown"));
    }

    @Test
    void badStatementFailsTheRunAndLogsItsSqlAndParameters() throws Exception {
        ExampleTaskInfoService.Run run = run("bad");

        // The failure names the missing table, and the log shows the statement's description, its
        // SQL and its parameter values.
        assertEquals(3, run.state);
        assertTrue(run.message.contains("bsql_missing"), run.message);
        assertTrue(run.logText.contains("bad one , insert into schedule2.bsql_missing values (?)"), run.logText);
        assertTrue(run.logText.contains("bsql_bad , [Ann]"), run.logText);
    }
}
