/*
 * Runs the sample task copyPerson from example/eps-copy.json end to end through ExampleHost. It
 * checks that the run succeeds and that the ClickHouse table schedule2.example_person then holds 4
 * rows. Database settings come from example/settings.properties, and an environment variable of
 * the same name takes precedence.
 */
package com.github.obmemex.schedule2.job;

import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ThreadJobTest {

    @Test
    void sampleTaskCopiesTheTableIntoClickHouse() throws Exception {
        ExampleTaskInfoService service = ExampleHost.load(Path.of("example/eps-copy.json"), Path.of("example/settings.properties"));
        String runId = ExampleHost.run(service, "copyPerson", "THREAD", JobState.NEW_TASK, "");

        ExampleTaskInfoService.Run run = service.run(runId);
        // The run message is the second argument, so a failure shows why.
        assertEquals(2, run.state, run.message);
        assertEquals("success", run.message);
        JdbcDao ck = new JdbcDao(service.databaseInfo("ck").createDataSource());
        // The target is counted through a separate connection after the run has finished.
        assertEquals(4, ck.getIntValue("select count() from schedule2.example_person").intValue());
        ck.close();
    }
}
