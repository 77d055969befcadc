/*
 * Runs one scheduled task end to end and records its outcome. The constructor builds the Executor
 * that serves as the run's log. startJob loads the processor class named by the task, gives it a
 * JobEnvironment, prepares its time range, runs it, and reports either success or failure. state
 * starts at 1, becomes 2 after a clean run and 3 on any exception, while message holds "success"
 * or the stack trace; both go to taskInfoService.end. setRunning passes the stop flag on to the
 * environment.
 */
package com.github.obmemex.schedule2.job;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.schedule2.api.TaskInfoService;
import com.github.obmemex.schedule2.beans.schedule.TaskInfo;
import com.github.obmemex.schedule2.beans.schedule.TimeBean;
import com.github.obmemex.schedule2.beans.task.FlowInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TaskOriginalInfo;
import com.github.obmemex.schedule2.face.TaskProcessor;
import com.github.obmemex.schedule2.listener.Executor;
import com.github.obmemex.schedule2.log.TaskLogger;
import com.github.obmemex.schedule2.time.MaxTime;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobManager {

    private static final Logger logger = LoggerFactory.getLogger(JobManager.class);
    protected TaskOriginalInfo originalInfo;
    protected TaskInfoService taskInfoService;
    protected boolean running = true;
    protected Executor executor;
    private TaskInfo taskInfo;
    protected String taskId;
    private String message = "success";
    private int state = 1;
    private boolean isMaxTime = false;
    private TaskProcessor taskProcessor = null;
    private JobEnvironment jobEnvironment = null;


    public JobManager(TaskInfo taskInfo, TaskInfoService taskInfoService) throws Exception {
        originalInfo = (TaskOriginalInfo) taskInfo.getOriginalInfo();
        this.taskInfoService = taskInfoService;
        this.taskId = taskInfo.getId();
        this.taskInfo = taskInfo;
        this.executor = new Executor(originalInfo.getName(), originalInfo.getName(), taskInfoService,taskInfo);
    }

    public void startJob() throws Exception {
        long start = System.currentTimeMillis();
        try {
            TaskLogger taskLogger = executor.getLogger();
            String taskId = taskInfo.getId();
            taskLogger.setTaskId(taskId);
            taskInfoService.updateLogInfo(taskLogger);
            taskInfoService.updateReady(taskId,1);
            String bean = originalInfo.getBean();
            // The class named by bean is created reflectively through its no-argument constructor
            // and must extend TaskProcessor; otherwise the cast fails and the run ends with state
            // 3.
            taskProcessor = (TaskProcessor) Class.forName(bean).newInstance();
            FlowInfo flowInfo = taskInfoService.taskFlowInfo(taskId);
            jobEnvironment = new JobEnvironment(taskId, taskInfo.getType(), originalInfo, executor, taskInfoService,flowInfo);
            // The processor is initialised before initTime, so a MaxTime processor already has its
            // environment when its time range is computed.
            taskProcessor.initProcessor(jobEnvironment);
            jobEnvironment.addLog("加载模块",bean);
            initTime(taskProcessor);
            startTask(taskProcessor);
            // The temporary-table cache is cleared only on the success path, while database
            // connections are released in finalEnd on both paths.
            deleteCache(jobEnvironment);
            state = 2;
        } catch (Exception e) {
            // Task failures are caught here, not rethrown. error() is invoked only if the
            // processor was created, and a failure inside error() is logged to the executor
            // instead of replacing the first exception.
            state = 3;
            message = ExceptionUtils.getStackTrace(e);
            executor.add("异常信息",message);
            try {
                executor.add("执行任务异常方法");
                if(taskProcessor != null){
                    executor.add("执行任务异常方法开始");
                    taskProcessor.error(e);}
                executor.add("任务异常方法执行完成");
            } catch (Exception e1) {
                executor.add("任务异常方法调用出错", ExceptionUtils.getStackTrace(e1));
            }
            logger.error("运行异常", e);
        } finally {
            // end() and the final cleanup run after success and failure alike; an exception there
            // is recorded but leaves state unchanged.
            try {
                finalEnd(taskProcessor, jobEnvironment);
            } catch (Exception e) {
                executor.add("结束任务异常", ExceptionUtils.getStackTrace(e));
            }
            try {
                executor.add("结束", DateUtil.getTimeDes(System.currentTimeMillis() - start), state);
                TaskLogger log = executor.logSize();
                taskInfoService.end(taskInfo.getId(), state, message,log.getLogSize());
                taskInfoService.saveLog(log);
                logger.info("最终耗时 {}", DateUtil.getTimeDes(System.currentTimeMillis() - start));
            } finally {
                // Closed even when writing the status or the log failed.
                logger.info("开始关闭日志");
                executor.close();
                logger.info("关闭日志完成");
                logger.info("变更最终状态 {}",isRunning());
                // Clearing running last also tells the environment to stop.
                this.setRunning(false);
                logger.info("任务最终状态 {}",isRunning());
            }
        }

    }

    protected void startTask(TaskProcessor taskProcessor) throws Exception {
        taskProcessor.startTask(taskId);
        success(taskProcessor);
    }

    private void deleteCache(JobEnvironment jobEnvironment) throws Exception {
        if (jobEnvironment != null) {
            jobEnvironment.addLog("清除缓存","临时表");
            jobEnvironment.clear();
        }
    }

    private void finalEnd(TaskProcessor taskProcessor, JobEnvironment jobEnvironment) throws Exception {
        if (taskProcessor != null) {
            executor.add("执行任务end()方法");
            taskProcessor.end();
        }
        if (jobEnvironment != null) {
            jobEnvironment.addLog("清除缓存","数据库连接");
            jobEnvironment.finallyClear();
        }
    }

    protected void success(TaskProcessor taskProcessor) throws Exception {
        if (isMaxTime) {
            // The cast holds because isMaxTime came from instanceof in initTime; the next run time
            // is saved before the processor's own success().
            MaxTime maxTime = (MaxTime) taskProcessor;
            maxTime.updateMaxTime(taskInfo.getNext());
        }
        taskProcessor.success();
    }

    private void initTime(TaskProcessor taskProcessor) throws Exception {
        // Only MaxTime processors are checked against the job type; any other processor skips time
        // handling whatever its type.
        isMaxTime = taskProcessor instanceof MaxTime;
        String jobType = taskInfo.getType();
        executor.add("时间处理",isMaxTime,jobType);
        if (isMaxTime) {
            MaxTime maxTime = (MaxTime) taskProcessor;
            TimeBean timeBean = null;
            // THREAD passes both start and end time, and TIMER passes only the start. Any other
            // type throws SysException, so a MaxTime processor with type "CRON" fails the job with
            // state 3.
            switch (jobType) {
                case "THREAD":
                    timeBean = maxTime.initTime(originalInfo.getStartTime(), originalInfo.getEndTime());
                    break;
                case "TIMER":
                    timeBean = maxTime.initTime(originalInfo.getStartTime());
                    break;
                default:
                    throw new SysException("错误的类型 " + jobType);
            }
            // A null TimeBean leaves the stored task info untouched.
            if (timeBean != null) {
                taskInfo.setTimeRange(timeBean);
                taskInfoService.updateTaskInfo(taskInfo);
                executor.add("更新时间", timeBean);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Before startJob builds the environment, only the flag changes.
     */
    public void setRunning(boolean running) {
        this.running = running;
        if (jobEnvironment != null) {
            jobEnvironment.setStop(!running);
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public int getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}
