package com.github.obmemex.schedule2.face;

import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.tools.LockResult;

public abstract class TaskLock {

    /**
     * unlock takes a token together with the same task id and module.
     */
    public abstract LockResult lock(String taskid,JobEnvironment jobEnvironment,String module);

    public abstract void unlock(String taskId, JobEnvironment executor, String token,String module);

}
