/*
 * Splits a time range from the job parameters into consecutive windows and runs every configured
 * task once per window, one after another. init reads the task keys, start reads the bounds and
 * window length, and executeDay builds each task through taskInfoService for the window.
 * executeTask registers the built task with MessageManager and waits for it to finish. A failed
 * run throws out of the loop, so no later task or window is started.
 */
package com.github.obmemex.schedule2.component.impl;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.ObjectUtil;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.beans.schedule.TaskInfo;
import com.github.obmemex.schedule2.beans.task.TaskOriginalInfo;
import com.github.obmemex.schedule2.face.TaskProcessor;
import com.github.obmemex.schedule2.job.ThreadJob;
import com.github.obmemex.schedule2.job.ThreadModel;
import com.github.obmemex.schedule2.tools.MessageManager;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TimeSplitProcessor extends TaskProcessor {

    /**
     * Task keys taken from the comma-separated task parameter; filled by init and iterated by
     * executeDay, so init has to run before start.
     */
    private String[] tasks ;

    @Override
    protected void init() throws Exception {
        String task = this.jobEnvironment.getParam("task");
        tasks = task.split(",");
    }

    @Override
    public void start() throws Exception {
        String startTime = this.jobEnvironment.getParam("startTime");
        String endTime = this.jobEnvironment.getParam("endTime");
        String timeSplitHour = this.jobEnvironment.getParam("timeSplitHour");
        // Window length in hours, with 24 passed to ObjectUtil.toLong as the default.
        long hour = ObjectUtil.toLong(timeSplitHour, 24);
        executeDay(startTime, endTime, hour);
    }

    private void executeDay(String startTime, String endTime, long hours) throws InterruptedException {
        LocalDateTime startLocalDateTime = DateUtil.getLocalDateTime(startTime);
        LocalDateTime endLocalDateTime = DateUtil.getLocalDateTime(endTime);
        LocalDateTime localStartTime = startLocalDateTime;
        // compareTo below 1 lets a window start equal to endTime through, so the end is inclusive:
        // from day 1 00:00 to day 3 00:00 with 24 hours gives three windows starting day 1, day 2
        // and day 3, the last ending past endTime.
        while (localStartTime.compareTo(endLocalDateTime) < 1) {
            LocalDateTime localEndTime = localStartTime.plusHours(hours);
            String start = DateUtil.dateFormat(localStartTime);
            String end = DateUtil.dateFormat(localEndTime);
            Map<String, Object> params = new HashMap<>();
            // Tasks of one window run in list order, each waiting for the previous to finish; the
            // params map is shared but carries the same two bounds for every task.
            for (String task : tasks) {
                params.put("startTime", start);
                params.put("endTime", end);
                this.jobEnvironment.addLog("start", start, end);
                TaskOriginalInfo taskOriginalInfo = taskInfoService.taskOriginalInfo(task, params,null);
                executeTask(taskOriginalInfo, "THREAD", JobState.NEW_TASK, "");
                this.jobEnvironment.addLog("end", start, end);
            }
            localStartTime = localEndTime;
        }
    }

    // Runs the task and blocks until it finishes; a state other than 2 counts as a failure
    private void executeTask(TaskOriginalInfo taskOriginalInfo, String runningType, JobState jobState, String reloadTaskId) throws InterruptedException {
        String taskKey = taskOriginalInfo.taskKey();

        // A latch of count one is handed to the ThreadJob, and await below blocks this thread
        // until that latch is counted down.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        TaskInfo taskInfo = taskInfoService.createTaskInfo(taskOriginalInfo, runningType, jobState,reloadTaskId);
        ThreadModel runnable = new ThreadJob(taskInfo, countDownLatch, taskInfoService);
        MessageManager.addNew(taskKey, taskInfo.getId(), runnable, taskOriginalInfo.getName(), taskOriginalInfo);
        countDownLatch.await();

        // The state is read only after await returns, so it reflects the finished run.
        if (runnable.getState() != 2) {
            throw new SysException("执行失败");
        }
    }


    @Override
    public void success() throws Exception {

    }

    @Override
    public void error(Exception e) throws Exception {

    }

    @Override
    public void end() throws Exception {

    }

    /**
     * Prints 0, because compareTo of a value with itself is zero; this is the equal case the loop
     * condition in executeDay admits.
     */
    public static void main(String[] args) {
        LocalDateTime localDateTime = LocalDateTime.now();

        System.out.println(localDateTime.compareTo(localDateTime));
    }
}
