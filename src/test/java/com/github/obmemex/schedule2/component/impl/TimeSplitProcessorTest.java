/*
 * Runs the task "seqSplit" through the shared helpers of SequenceComponentTest and checks, by the
 * rows the listed tasks leave in tables A and B of the maria database, that each task runs once
 * per time window, task by task within a window and window by window in order. A second run, with
 * a failing task between the two and no split hour, checks the default window length and that
 * nothing after the failure runs.
 */
package com.github.obmemex.schedule2.component.impl;

import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.schedule2.example.ExampleTaskInfoService;

import org.junit.jupiter.api.Test;

import static com.github.obmemex.schedule2.component.impl.SequenceComponentTest.load;
import static com.github.obmemex.schedule2.component.impl.SequenceComponentTest.maria;
import static com.github.obmemex.schedule2.component.impl.SequenceComponentTest.rows;
import static com.github.obmemex.schedule2.component.impl.SequenceComponentTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TimeSplitProcessorTest {

    @Test
    void everyTaskRunsOncePerWindowInOrderAndAFailureStopsTheRest() throws Exception {
        ExampleTaskInfoService service = load();
        JdbcDao maria = maria(service, "A", "B");
        run(service, "seqSplit", "THREAD", 2);
        // Three 12-hour windows from 2024-01-01 00:00 to 2024-01-02 12:00, each written first by A
        // and then by B, so the list order holds inside every window.
        assertEquals("[A, 2024-01-01 00:00:00/2024-01-01 12:00:00];[B, 2024-01-01 00:00:00/2024-01-01 12:00:00];"
                        + "[A, 2024-01-01 12:00:00/2024-01-02 00:00:00];[B, 2024-01-01 12:00:00/2024-01-02 00:00:00];"
                        + "[A, 2024-01-02 00:00:00/2024-01-02 12:00:00];[B, 2024-01-02 00:00:00/2024-01-02 12:00:00];",
                rows(maria, "k, f", "A", "B"));

        // without timeSplitHour a window is a day long
        maria(service, "A", "B").close();
        // seqWinBad now sits between A and B, so the first window gets A's row and then the run
        // fails.
        service.updateParam("seqSplit", "", "task", "seqWinA,seqWinBad,seqWinB");
        // A blank timeSplitHour counts as absent, which gives day-long windows.
        service.updateParam("seqSplit", "", "timeSplitHour", "");
        run(service, "seqSplit", "THREAD", 3);
        // Only A's row for the first day: B never runs after seqWinBad fails, and no later window
        // is started.
        assertEquals("[A, 2024-01-01 00:00:00/2024-01-02 00:00:00];", rows(maria, "k, f", "A", "B"));
        maria.close();
    }
}
