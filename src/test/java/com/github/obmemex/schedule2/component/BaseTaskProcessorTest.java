/*
 * Runs tasks from runs_tasks.json through the example host to check how components are ordered.
 * Predecessors run first, a disabled component counts as done, a dependency cycle fails the run,
 * and a stop flag ends the run early. JUnit makes a new instance for each test method, so each
 * test loads its own service in the constructor.
 */
package com.github.obmemex.schedule2.component;

import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BaseTaskProcessorTest {

    private final ExampleTaskInfoService service;

    BaseTaskProcessorTest() throws Exception {
        service = ExampleHost.load(Path.of("src/test/resources/runs_tasks.json"), Path.of("example/settings.properties"));
    }

    /**
     * Starts the task fresh as NEW_TASK, with an empty final argument.
     */
    private ExampleTaskInfoService.Run run(String taskId, String type) throws Exception {
        return service.run(ExampleHost.run(service, taskId, type, JobState.NEW_TASK, ""));
    }

    @Test
    void componentsRunAfterTheirPredecessorsAndDisabledOnesCountAsDone() throws Exception {
        // the components come from the service; "last" is listed first and waits for "first" and "off"
        ExampleTaskInfoService.Run run = run("runsGraph", "THREAD");
        assertEquals(2, run.state, run.message);
        assertTrue(run.logText.contains("从数据库获取组件"));
        assertTrue(run.logText.contains("任务以停用无法执行-[off , g3]"));
        // Checks the result through a separate connection: the rows show that "last" ran after
        // "first".
        JdbcDao maria = new JdbcDao(service.databaseInfo("maria").createDataSource());
        assertEquals("[{name=first}, {name=last after first}]",
                maria.executeQuery("select name from schedule2.runs_graph order by name", null).toString());
        maria.close();
    }

    /**
     * The timeout turns a cycle that hangs into a failure instead of a stuck build.
     */
    @Test
    @Timeout(30)
    void componentsWaitingOnEachOtherFailTheRun() throws Exception {
        ExampleTaskInfoService.Run run = run("runsCycle", "THREAD");
        assertEquals(3, run.state);
        assertTrue(run.message.contains("前置任务循环依赖, 无法执行 [ping, pong]"), run.message);
    }

    @Test
    void stopFlagEndsTheRunAfterTheComponentThatSetsIt() throws Exception {
        // The component that finds no data logs the stop, and the component after it is never
        // logged as executed.
        ExampleTaskInfoService.Run run = run("runsStop", "TIMER");
        assertEquals(2, run.state, run.message);
        assertTrue(run.logText.contains("没有数据") && run.logText.contains("后续任务停止运行"), run.logText);
        assertFalse(run.logText.contains("执行任务-[after stop"));
    }
}
