/*
 * Drives MessageManager's static queues, keyed by name. A group's handler takes one key's items
 * one at a time, while different keys run alongside each other on daemon pool threads. A stopped
 * key holds its items until it is started. Items can be listed, cleared and removed, and a queued
 * job can be looked up by key and id. The state is shared across the JVM, so the test uses its own
 * keys.
 */
package com.github.obmemex.schedule2.tools;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.schedule2.job.ThreadJob;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageManagerTest {

    @Test
    void oneKeyRunsInTurnOtherKeysAlongsideAndQueuesCanBeManaged() throws Exception {
        List<Object> seen = new CopyOnWriteArrayList<>();
        List<Object> others = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(3);
        // On item 1 the handler waits up to 10 seconds for release and records whether it came,
        // then records the negated item.
        MessageManager.addGroup("seqA", data -> {
            seen.add(data);
            if (data.equals(1)) {
                seen.add(release.await(10, TimeUnit.SECONDS));
            }
            seen.add(-(Integer) data);
            finished.countDown();
        }, "a");
        MessageManager.add("seqA", 1);
        MessageManager.add("seqA", 2);
        // Item 2 is the one waiting; the running item 1 is no longer listed.
        assertEquals(1, MessageManager.list("seqA").size());
        assertEquals(1, MessageManager.info().getWaiting().get("seqA"));
        assertTrue(MessageManager.info().getRunning().contains("seqA"));
        // 1 goes on only when a run under another key releases it; pool threads must not keep a program alive
        MessageManager.addGroup("seqB", data -> {
            others.add(Thread.currentThread().isDaemon());
            release.countDown();
        }, "b");
        MessageManager.add("seqB", 0);

        // Stopping seqC before its group exists makes its items queue without running.
        MessageManager.stop("seqC");
        MessageManager.addGroup("seqC", data -> {
            others.add(data);
            finished.countDown();
        }, "c");
        MessageManager.add("seqC", 3);
        MessageManager.add("seqC", 4);
        assertEquals(2, MessageManager.list("seqC").size());
        assertTrue(MessageManager.info().getStopped().contains("seqC"));
        // Clearing drops 3 and 4, so only 5 runs once seqC is started.
        MessageManager.clear("seqC");
        assertTrue(MessageManager.list("seqC").isEmpty());
        MessageManager.add("seqC", 5);
        MessageManager.start("seqC");
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // Item 2 starts only after item 1 ends, and true shows seqB's release arrived before the
        // timeout.
        assertEquals(List.of(1, true, -1, 2, -2), seen);
        // seqB's daemon flag and seqC's item 5 are the only entries, so the cleared items never
        // ran.
        assertTrue(others.containsAll(List.of(true, 5)) && others.size() == 2, others.toString());

        // seqD is stopped, so the queued job stays in the list and never runs.
        MessageManager.stop("seqD");
        ThreadJob job = new ThreadJob();
        MessageManager.addNew("seqD", "d1", job, "d", null);
        assertSame(job, MessageManager.runnerTask("seqD", "d1"));
        MessageManager.remove("seqD", "d1");
        assertNull(MessageManager.runnerTask("seqD", "d1"));
        assertTrue(MessageManager.list("seqD").isEmpty());
        MessageManager.removeGroup("seqD");
        MessageManager.removeGroup("seqA");
        // removeGroup also drops the key's stopped mark.
        assertFalse(MessageManager.info().getStopped().contains("seqD"));
        // Adding to a removed group fails instead of starting a new queue.
        assertThrows(SysException.class, () -> MessageManager.add("seqA", 6));
    }
}
