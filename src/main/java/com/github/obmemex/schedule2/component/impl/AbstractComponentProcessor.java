/*
 * Base for component processors. The interface init stores the environment, the component info,
 * its parameter JSON and the task info service in protected fields, then calls the subclass's
 * three-argument init. Subclasses can therefore read these fields in execute and the other
 * lifecycle methods once init has run.
 */
package com.github.obmemex.schedule2.component.impl;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.schedule2.api.TaskInfoService;
import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.component.ComponentProcessor;

public abstract class AbstractComponentProcessor implements ComponentProcessor {
    protected JobEnvironment jobEnvironment;
    protected ComponentInfo componentInfo;
    protected JSONObject componentParam;
    protected TaskInfoService taskInfoService;
    @Override
    public void init(JobEnvironment jobEnvironment, ComponentInfo componentInfo) throws Exception {
        this.jobEnvironment = jobEnvironment;
        this.componentInfo = componentInfo;
        this.componentParam = componentInfo.getComponentParams();
        this.taskInfoService = jobEnvironment.getTaskInfoService();
        // The hook is called last, so the subclass already sees every protected field set and gets
        // the parameter JSON passed in directly.
        init(jobEnvironment, componentInfo, componentParam);
    }

    protected abstract void init(JobEnvironment jobEnvironment, ComponentInfo componentInfo, JSONObject componentParam);
}
