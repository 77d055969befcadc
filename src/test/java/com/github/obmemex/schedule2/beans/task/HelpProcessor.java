package com.github.obmemex.schedule2.beans.task;

import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;
import com.github.obmemex.schedule2.face.TaskProcessor;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The bean of the task "help" in help_tasks.json: a run of it hands the run's JobEnvironment to a
 * test's check.
 */
public class HelpProcessor extends TaskProcessor {

    public interface Check {
        void run(JobEnvironment env) throws Exception;
    }

    private static ExampleTaskInfoService service;
    private static Check check;

    public static synchronized ExampleTaskInfoService service() throws Exception {
        if (service == null) {
            service = ExampleHost.load(Path.of("src/test/resources/help_tasks.json"), Path.of("example/settings.properties"));
        }
        return service;
    }

    /** Runs the task "help" with check as its work; the run must succeed. */
    public static synchronized void run(Check check) throws Exception {
        HelpProcessor.check = check;
        String runId = ExampleHost.run(service(), "help", "THREAD", JobState.NEW_TASK, "");
        assertEquals(2, service.run(runId).state, service.run(runId).message);
    }

    @Override
    protected void init() {
    }

    @Override
    public void start() throws Exception {
        try {
            check.run(jobEnvironment);
        } catch (AssertionError e) {
            throw new Exception(e);
        }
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
