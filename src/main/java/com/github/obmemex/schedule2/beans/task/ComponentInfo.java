/*
 * Describes one component of a job: its bean, names, type, predecessor data, enable flag and raw
 * params text. initParams parses that text into componentParams, a JSON object whose values are
 * expanded with the job environment's parameter map, and logs the object before and after.
 * componentParams starts as an empty JSONObject, so readers get an empty object rather than null
 * when initParams finds no params text.
 */
package com.github.obmemex.schedule2.beans.task;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;

import java.util.List;
import java.util.Set;

public class ComponentInfo {
    private String id;
    private String bean;
    private String name;
    private String componentName;
    private String predecessorTask;
    private List<ComponentInfo> predecessorTaskList;
    private int state;
    private boolean enableFlag;
    private String type;
    private String params;
    private int bh;
    private JSONObject componentParams=new JSONObject();

    public ComponentInfo() {
        this.state=0;
    }

    public int getBh() {
        return bh;
    }

    public void setBh(int bh) {
        this.bh = bh;
    }

    public boolean isEnableFlag() {
        return enableFlag;
    }

    public void setEnableFlag(boolean enableFlag) {
        this.enableFlag = enableFlag;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBean() {
        return bean;
    }

    public void setBean(String bean) {
        this.bean = bean;
    }

    public String getPredecessorTask() {
        return predecessorTask;
    }

    public void setPredecessorTask(String predecessorTask) {
        this.predecessorTask = predecessorTask;
    }

    public List<ComponentInfo> getPredecessorTaskList() {
        return predecessorTaskList;
    }

    public void setPredecessorTaskList(List<ComponentInfo> predecessorTaskList) {
        this.predecessorTaskList = predecessorTaskList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getComponentParams() {
        return componentParams;
    }

    public void setComponentParams(JSONObject componentParams) {
        this.componentParams = componentParams;
    }


    /**
     * Does nothing unless StringUtil.notNull accepts params, and then componentParams is left as
     * it was. Call it only after params is set and the environment's parameter map is filled,
     * because both are read here.
     */
    public void initParams(JobEnvironment jobEnvironment) {
        if(StringUtil.notNull(params)){
            jobEnvironment.addLog("解析参数",params);
            // Replaces any earlier componentParams object, including one given through
            // setComponentParams. Invalid JSON text makes parseObject throw, which stops the
            // method before the loop.
            componentParams = JSONObject.parseObject(params);
            jobEnvironment.addLog("参数处理前",getName()
                    ,componentParams
            );
            Set<String> keys = componentParams.keySet();
            // Putting a new value under an existing key does not change the map's structure, so
            // rewriting entries while iterating keySet is allowed. Each value, including numbers
            // and nested objects, is first read as text by getString, so the replacement always
            // works on text.
            for (String key : keys) {
                String value = StringUtil.valueOf(componentParams.getString(key));
                componentParams.put(key,
                        StringUtil.replace(value,jobEnvironment.getParamMap())
                );
            }
            jobEnvironment.addLog("参数处理后",getName()
                    ,componentParams
            );
        }
    }



}
