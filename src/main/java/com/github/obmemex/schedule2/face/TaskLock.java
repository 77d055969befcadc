package com.github.obmemex.schedule2.face;

import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.tools.LockResult;

public abstract class TaskLock {

    /**
     * unlock takes the same server together with the lid that lock handed back.
     */
    public abstract LockResult lock(String server,JobEnvironment jobEnvironment,String uid);

    public abstract void unlock(String server, JobEnvironment jobEnvironment, String id,String lid);

}
