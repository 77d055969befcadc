/*
 * Runs a single task on a worker thread. execute builds a fresh JobManager for the stored TaskInfo
 * and runs it, and the running flag and state are read through that manager. A supplied
 * CountDownLatch is counted down after execute whether the job succeeded or failed, so a waiting
 * thread is released.
 */
package com.github.obmemex.schedule2.job;

import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.schedule2.api.TaskInfoService;
import com.github.obmemex.schedule2.beans.schedule.OriginalInfo;
import com.github.obmemex.schedule2.beans.schedule.TaskInfo;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadJob implements ThreadModel {

    private static final Logger logger = LoggerFactory.getLogger(ThreadJob.class);
    private TaskInfoService taskInfoService;
    private JobManager jobManager;
    private CountDownLatch countDownLatch;
    private TaskInfo taskInfo;

    public ThreadJob() {

    }

    public ThreadJob(TaskInfo taskInfo, TaskInfoService taskInfoService) {
        init(taskInfo, taskInfoService);
    }

    public ThreadJob(TaskInfo taskInfo, CountDownLatch countDownLatch, TaskInfoService taskInfoService) {
        this.countDownLatch = countDownLatch;
        init(taskInfo, taskInfoService);
    }

    private void init(TaskInfo taskInfo, TaskInfoService taskInfoService) {
        this.taskInfo = taskInfo;
        this.taskInfoService = taskInfoService;
    }


    @Override
    public void setRunning(boolean running) {
        if (jobManager != null) {
            jobManager.setRunning(running);
        }
    }

    @Override
    public boolean isRunning() {
        if (jobManager != null) {
            return jobManager.isRunning();
        } else {
            return false;
        }
    }

    @Override
    public String getId() {
        return taskInfo.getId();
    }

    /**
     * Requires execute to have run, since jobManager is only assigned there.
     */
    @Override
    public int getState() {
        return jobManager.getState();
    }

    @Override
    public void execute(OriginalInfo messageBean) throws Exception {
        // The OriginalInfo argument supplies only the name for logging; the task itself is the
        // TaskInfo given at construction.
        String name = messageBean.getName();
        try {
            long start = System.currentTimeMillis();
            logger.info("start one thread {}", name);
            jobManager = new JobManager(taskInfo, taskInfoService);
            jobManager.startJob();
            logger.info("end one thread " + DateUtil.getTimeDes(System.currentTimeMillis() - start));

        } catch (Exception e) {
            // Reached when JobManager cannot be built or startJob throws; the task is then ended
            // with state 3 and a log size of 0.
            logger.error("初始化出错", e);
            String message = ExceptionUtils.getStackTrace(e);
            taskInfoService.end(taskInfo.getId(), 3, message,0L);
        } finally {
            if (countDownLatch != null) {
                logger.info("end countDownLatch ");
                countDownLatch.countDown();
            }
            // Delegates to the manager, so this does nothing if its construction failed.
            setRunning(false);
        }
    }
}
