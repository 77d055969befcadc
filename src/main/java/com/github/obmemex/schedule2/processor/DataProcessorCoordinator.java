/*
 * Runs a list of DataProcessors in parallel on a thread pool and blocks until all have finished,
 * then rethrows a failure. Processors are added first, execute runs them, and end shuts the pool
 * down.
 */
package com.github.obmemex.schedule2.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataProcessorCoordinator {

    private CountDownLatch countDownLatch;

    private List<DataProcessor> runnables = new ArrayList<>();

    private ExecutorService pools;

    public DataProcessorCoordinator(int poolSize) {
        // With an unbounded queue the pool stays at poolSize threads and extra tasks wait in the
        // queue.
        pools = new ThreadPoolExecutor(
                poolSize, Integer.MAX_VALUE,
                0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public   void addProcessors(List<? extends DataProcessor> dataProcessors) {
        runnables.addAll(dataProcessors);
    }

    public   void addProcessor(DataProcessor dataProcessor) {
        runnables.add(dataProcessor);
    }



    public   void execute() throws Exception {
        // An empty list gives a zero count, so await returns at once. The list is not cleared, so
        // a later execute runs every processor again.
        this.countDownLatch = new CountDownLatch(runnables.size());
        List<Future> futures = new ArrayList<>();
        for (DataProcessor dataProcessor : runnables) {
            Future future = pools.submit(new DataProcessorExecutor(dataProcessor,countDownLatch));
            futures.add(future);
        }
        countDownLatch.await();
        // After all tasks have ended, each get in submission order rethrows a processor's
        // exception wrapped in ExecutionException.
        for(Future future : futures) {
            future.get();
        }
    }

    public void end() {
        System.out.println("ending----------------");
        pools.shutdown();
        System.out.println("ended-----------------");
    }
}
