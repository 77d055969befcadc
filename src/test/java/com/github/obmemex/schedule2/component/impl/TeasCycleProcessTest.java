/*
 * Runs runsTeas from runs_tasks.json as THREAD and expects success. The log must show the
 * processor's param and a line beginning "local".
 */
package com.github.obmemex.schedule2.component.impl;

import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.example.ExampleHost;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeasCycleProcessTest {

    @Test
    void runsAndLogsItsParam() throws Exception {
        ExampleTaskInfoService service = ExampleHost.load(Path.of("src/test/resources/runs_tasks.json"), Path.of("example/settings.properties"));
        ExampleTaskInfoService.Run run = service.run(ExampleHost.run(service, "runsTeas", "THREAD", JobState.NEW_TASK, ""));
        assertEquals(2, run.state, run.message);
        assertTrue(run.logText.contains("test-[teas param]"), run.logText);
        // Only the start of this line is fixed; the text after "0 , " is not checked.
        assertTrue(run.logText.contains("local -[0 , "));
    }
}
