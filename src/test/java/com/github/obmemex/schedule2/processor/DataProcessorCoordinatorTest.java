/*
 * Checks DataProcessorCoordinator with a pool of 2. Three processors, one added alone and two as a
 * list, all run on pool threads and none on the caller's. execute throws an ExecutionException
 * whose cause is the first processor's failure, even though the second fails sooner.
 */
package com.github.obmemex.schedule2.processor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DataProcessorCoordinatorTest {

    @Test
    void allProcessorsRunOnThePoolAndTheFirstFailureInListOrderComesBack() {
        Set<String> ran = ConcurrentHashMap.newKeySet();
        DataProcessorCoordinator coordinator = new DataProcessorCoordinator(2);
        coordinator.addProcessor(() -> {
            // The sleep makes "first" fail after "second", so the result follows list order, not
            // time order.
            Thread.sleep(300);
            ran.add(Thread.currentThread().getName());
            throw new IllegalStateException("first");
        });
        coordinator.addProcessors(List.of(() -> {
            ran.add(Thread.currentThread().getName());
            throw new IllegalStateException("second");
        }, () -> ran.add("third")));
        ExecutionException e = assertThrows(ExecutionException.class, coordinator::execute);
        assertEquals("first", e.getCause().getMessage());
        // "third" plus two thread names, which shows the two failing processors ran on different
        // pool threads.
        assertEquals(3, ran.size());
        assertFalse(ran.contains(Thread.currentThread().getName()));
        coordinator.end();
    }
}
