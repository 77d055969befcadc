/*
 * Uses SequenceComponentTest's helpers to run seq2 as TIMER four times against seq_range. Each run
 * that has a forward range hands one range per source (a and b) on to the SqlProcessor. The two
 * runs without one write nothing, so only 4 rows appear. A blank types param then fails the run
 * with a param-empty message.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

class SequenceComponent2Test {

    @Test
    void timerRunsHandOneRangePerSourceAndStopWithoutAForwardRange() throws Exception {
        ExampleTaskInfoService service = load();
        // Clears the a and b rows left by earlier runs.
        JdbcDao maria = maria(service, "a", "b");
        run(service, "seq2", "TIMER", 2);
        // nothing new: the run stops before the SqlProcessor
        run(service, "seq2", "TIMER", 2);
        // Moving src_b to 30 gives b a forward range of 20 to 30, while a stays at 10. The third
        // run's filter ORs both ranges together.
        service.updateSequence("", "src_b", 30, "");
        run(service, "seq2", "TIMER", 2);
        // no stored source at all: stops as well
        service.updateParam("seq2", "", "types", "none");
        run(service, "seq2", "TIMER", 2);
        // Only the first and third runs wrote rows.
        assertEquals("[a, 0, 10, ( (id > 0 and id <= 10)  or  (id > 0 and id <= 20) )];[b, 0, 20, null];"
                        + "[a, 10, 10, ( (id > 10 and id <= 10)  or  (id > 20 and id <= 30) )];[b, 20, 30, null];",
                rows(maria, "k, s, e, f", "a", "b"));
        maria.close();

        service.updateParam("seq2", "", "types", "");
        assertTrue(run(service, "seq2", "TIMER", 3).message.contains("参数为空 sequenceYjTypes"));
    }
}
