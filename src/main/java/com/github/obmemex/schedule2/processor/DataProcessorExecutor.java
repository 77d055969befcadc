/*
 * Wraps one DataProcessor as a Callable that counts down the coordinator's latch in a finally
 * block, whether the processor returned or threw. This releases the waiting execute call, while
 * any exception still reaches the Future.
 */
package com.github.obmemex.schedule2.processor;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class DataProcessorExecutor implements Callable<String> {

    private CountDownLatch countDownLatch;

    private DataProcessor dataProcessor;

    public DataProcessorExecutor(DataProcessor dataProcessor, CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
        this.dataProcessor = dataProcessor;
    }

    @Override
    public String call() throws Exception {
        try {
            dataProcessor.execute();
        } finally {
            System.out.println("down");
            countDownLatch.countDown();
        }
        return null;
    }
}
