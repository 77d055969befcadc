/*
 * Base for pluggable task steps. initProcessor copies the services out of the JobEnvironment and
 * then calls the subclass's init, after which startTask records the task id and runs start.
 */
package com.github.obmemex.schedule2.face;

import com.github.obmemex.schedule2.api.TaskInfoService;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TaskOriginalInfo;
import com.github.obmemex.schedule2.listener.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaskProcessor {

    protected TaskOriginalInfo originalInfo;
    protected TaskInfoService taskInfoService;

    protected Executor executor;
    protected String localPath;
    private String id;
    protected JobEnvironment jobEnvironment;

    protected static final Logger logger = LoggerFactory.getLogger(TaskProcessor.class);

    /**
     * The id is stored before start runs because updateTotal reports progress under it; before
     * startTask, updateTotal passes a null id.
     */
    public void startTask(String id) throws Exception {
        this.id = id;
        start();
    }

    public void periodicInitialization(){

    }

    protected abstract void init() throws Exception;

    public abstract void start() throws Exception;

    public abstract void success() throws Exception;

    public abstract void error(Exception e) throws Exception;

    public abstract void end() throws Exception;

    /**
     * The fields are filled before init() so the subclass can already use them there.
     */
    public void initProcessor(JobEnvironment jobEnvironment) throws Exception {
        this.originalInfo = jobEnvironment.getOriginalInfo();
        this.taskInfoService = jobEnvironment.getTaskInfoService();
        executor = jobEnvironment.getExecutor();
        this.jobEnvironment = jobEnvironment;
        localPath = jobEnvironment.getLocalPath();
        init();
    }

    public void updateTotal(long total){
        taskInfoService.total(id,total);
    }
}
