/*
 * Each test reloads the host from eps_tasks.json and rebuilds the tables. eps_src holds three
 * rows, one with a null name and one dated 1960, and both targets start with one "old" row with id
 * 1. This setup lets the row counts show whether a writer appended, truncated or replaced keys.
 * Tests run named tasks as THREAD or TIMER and check the state, counts, log text and the end time
 * stored for table id "timed". The two DAOs opened for each test are closed in close.
 */
package com.github.obmemex.schedule2.component.impl;

import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;

import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * EPSProcessor's readers and writers as a host runs them (src/test/resources/eps_tasks.json):
 * MariaDB schedule2.eps_src (ids 1 to 3) into MariaDB schedule2.eps_t or ClickHouse schedule2.eps_ck.
 */
class EPSProcessorTest {

    private ExampleTaskInfoService service;
    private JdbcDao maria;
    private JdbcDao ck;

    @BeforeEach
    void tables() throws Exception {
        service = ExampleHost.load(Path.of("src/test/resources/eps_tasks.json"), Path.of("example/settings.properties"));
        maria = new JdbcDao(service.databaseInfo("maria").createDataSource());
        ck = new JdbcDao(service.databaseInfo("ck").createDataSource());
        maria.execute("create or replace table schedule2.eps_src (id int, name varchar(20), created datetime)");
        // Row 3, dated 1960, is the one that falls outside the range and slice reads; row 2 checks
        // how a null name is written.
        maria.execute("insert into schedule2.eps_src values (1, 'a', '2024-01-01 10:00:00'), (2, null, '2024-01-01 10:20:00'), (3, 'c', '1960-01-01 00:00:00')");
        maria.execute("create or replace table schedule2.eps_t like schedule2.eps_src");
        maria.execute("insert into schedule2.eps_t values (1, 'old', '2000-01-01 00:00:00')");
        ck.execute("drop table if exists schedule2.eps_ck");
        // name is Nullable here, so an empty string in ClickHouse comes from the writer, not from
        // the column type.
        ck.execute("create table schedule2.eps_ck (id Int32, name Nullable(String), created DateTime) engine = MergeTree() order by id");
        ck.execute("insert into schedule2.eps_ck values (1, 'old', '2000-01-01 00:00:00')");
    }

    @AfterEach
    void close() {
        maria.close();
        ck.close();
    }

    private ExampleTaskInfoService.Run run(String task, String type) throws Exception {
        return service.run(ExampleHost.run(service, task, type, JobState.NEW_TASK, ""));
    }

    private void assertSuccess(ExampleTaskInfoService.Run run) {
        assertEquals(2, run.state, run.message);
    }

    /**
     * where is appended straight after "schedule2.", so it is a table name with an optional where
     * clause.
     */
    private int count(JdbcDao dao, String where) throws Exception {
        return dao.getIntValue("select count(1) from schedule2." + where).intValue();
    }

    private long storedEnd(String tableId) {
        return service.tableInfo(tableId).getEndTime();
    }

    @Test
    void wholeTableCopiesEveryRowAndAnEmptyOneNothing() throws Exception {
        assertSuccess(run("whole", "THREAD"));
        // Three copied rows plus the old one make 4. The rerun on an empty source logs no new data
        // and leaves the 4 rows in place.
        assertEquals(4, count(maria, "eps_t"));
        maria.execute("delete from schedule2.eps_src");
        ExampleTaskInfoService.Run empty = run("whole", "THREAD");
        assertSuccess(empty);
        assertTrue(empty.logText.contains("没有新数据"), empty.logText);
        assertEquals(4, count(maria, "eps_t"));
    }

    @Test
    void timerRunsGoOnFromTheStoredEndTime() throws Exception {
        maria.execute("delete from schedule2.eps_t");
        assertSuccess(run("timer", "TIMER"));
        // With the target emptied, the first run copies all 3 rows and stores the latest created
        // time, 10:20. The second run adds only row 4, giving 4 rather than 7, so it read from the
        // stored end.
        assertEquals(3, count(maria, "eps_t"));
        assertEquals(Timestamp.valueOf("2024-01-01 10:20:00").getTime(), storedEnd("timed"));
        maria.execute("insert into schedule2.eps_src values (4, 'd', '2024-01-02 00:00:00')");
        assertSuccess(run("timer", "TIMER"));
        assertEquals(4, count(maria, "eps_t"));
        assertEquals(Timestamp.valueOf("2024-01-02 00:00:00").getTime(), storedEnd("timed"));
    }

    @Test
    void threadRunReadsItsRangeInSlicesOnce() throws Exception {
        maria.execute("delete from schedule2.eps_t");
        ExampleTaskInfoService.Run run = run("slices", "THREAD");
        assertSuccess(run);
        assertTrue(run.logText.contains("当前数据范围"), run.logText);
        // Only 2 rows arrive, and id 3 from 1960 is not among them, so the run's range leaves it
        // out.
        assertEquals(2, count(maria, "eps_t"));
        assertEquals(0, count(maria, "eps_t where id = 3"));
    }

    @Test
    void fastReadNeedsAStartAndStoresTheLargestTimeSeen() throws Exception {
        // Without a start time the run fails. With one it copies only row 2, which with the old
        // row gives 2.
        ExampleTaskInfoService.Run noStart = run("fastNoStart", "THREAD");
        assertEquals(3, noStart.state);
        assertTrue(noStart.message.contains("未设置初始化时间无法执行"), noStart.message);
        assertSuccess(run("fast", "THREAD"));
        assertEquals(1, count(maria, "eps_t where id = 2"));
        assertEquals(2, count(maria, "eps_t"));
        assertEquals(Timestamp.valueOf("2024-01-01 10:20:00").getTime(), storedEnd("timed"));
        // the stored end time wins over the startTime param
        maria.execute("insert into schedule2.eps_src values (4, 'd', '2024-01-02 00:00:00')");
        // Had the run started from startTime again, row 2 would be copied twice; the count of 3
        // shows it started from 10:20.
        assertSuccess(run("fast", "THREAD"));
        assertEquals(3, count(maria, "eps_t"));
        assertEquals(Timestamp.valueOf("2024-01-02 00:00:00").getTime(), storedEnd("timed"));
    }

    @Test
    void truncateEmptiesEveryTargetAndClickHouseGetsNoNullStrings() throws Exception {
        // Both targets lose the old row. MariaDB keeps row 2's null name, while ClickHouse stores
        // an empty string.
        assertSuccess(run("truncate", "THREAD"));
        assertEquals(0, count(maria, "eps_t where name = 'old'"));
        assertEquals(3, count(maria, "eps_t"));
        assertEquals(1, count(maria, "eps_t where id = 2 and name is null"));
        assertEquals(3, count(ck, "eps_ck"));
        assertEquals(1, count(ck, "eps_ck where id = 2 and name = ''"));
    }

    @Test
    void createWritesTheRunsVersionedTableWhichIsDroppedAfterwards() throws Exception {
        ExampleTaskInfoService.Run run = run("create", "THREAD");
        assertSuccess(run);
        assertEquals(4, count(maria, "eps_t"));
        // The three written rows all have ids above 10, and the old row keeps id 1. The versioned
        // table eps_t_<version> no longer exists after the run.
        assertEquals(3, count(maria, "eps_t where id > 10"));
        assertEquals(0, maria.getIntValue("select count(1) from information_schema.tables where table_name = ?", "eps_t_" + run.flowInfo.getVersion()).intValue());
    }

    @Test
    void saveOrUpdateAndDeleteBeforeInsertReplaceExistingKeys() throws Exception {
        // Tables are reset only once per test, so "del" runs on what "upd" left. Either way, id 1
        // ends up as 'a' without a duplicate row.
        for (String task : new String[]{"upd", "del"}) {
            assertSuccess(run(task, "THREAD"));
            assertEquals(3, count(maria, "eps_t"), task);
            assertEquals(1, count(maria, "eps_t where id = 1 and name = 'a'"), task);
        }
    }

    @Test
    void deleteBeforeInsertTempAndMergeWriterReplaceKeysInClickHouseThroughAWorkTable() throws Exception {
        for (String task : new String[]{"temp", "merge"}) {
            ExampleTaskInfoService.Run run = run(task, "THREAD");
            assertSuccess(run);
            assertEquals(3, count(ck, "eps_ck"), task);
            assertEquals(1, count(ck, "eps_ck where id = 1 and name = 'a'"), task);
            // The work table named eps_ck plus the run's version must be gone once the run ends.
            assertEquals(0, ck.getIntValue("select count() from system.tables where name = ?", "eps_ck_" + run.flowInfo.getVersion()).intValue());
        }
    }
}
