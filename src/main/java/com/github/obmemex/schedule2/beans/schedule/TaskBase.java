/*
 * Holds the common task settings and three parameter maps. params holds values by plain key, and
 * params$ holds the same values under the keys built in putParams. The two maps are kept in step
 * only through putParams. getString, build and buildBySql read or expand text against params.
 * requestParams collects JSON request fields separately and starts empty, while params and params$
 * stay null until their setters run.
 */
package com.github.obmemex.schedule2.beans.schedule;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.exception.ParamNotFoundException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TaskBase {

    protected int beforeHour=0;
    protected String startTime;
    protected  String endTime;
    protected boolean status;
    protected String bean;
    protected String scheduleId;
    protected String taskType;
    protected String taskGroup;
    protected String mutualExclusion;
    protected String taskDesc;
    /**
     * Neither map has an initializer. putParams and checkParam therefore need setParams (and, for
     * putParams, setParams$) to have been called first, or they dereference a null map.
     */
    private Map<String,Object> params;
    private Map<String,Object> params$;

    private Map<String,Object> requestParams=new HashMap<>();
    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getTaskGroup() {
        return taskGroup;
    }

    public void setTaskGroup(String taskGroup) {
        this.taskGroup = taskGroup;
    }

    public Map<String, Object> getParams$() {
        return params$;
    }
    public void setParams$(Map<String, Object> params$) {
        this.params$ = params$;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getBean() {
        return bean;
    }

    public void setBean(String bean) {
        this.bean = bean;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getBeforeHour() {
        return beforeHour;
    }

    public void setBeforeHour(int beforeHour) {
        this.beforeHour = beforeHour;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getString(String key) {
        return StringUtil.mapValueString(params,key);
    }

    /**
     * Unlike getString, this treats a value rejected by StringUtil.isNull as an error and throws
     * ParamNotFoundException with the key in the message. Otherwise it expands the value with
     * StringUtil.replace against the same params map it came from.
     */
    public String build(String key) {
        String value=StringUtil.mapValueString(params,key);
        if(StringUtil.isNull(value)){
            throw new ParamNotFoundException("参数为空 "+key);
        }
        return StringUtil.replace(value,params);
    }

    public String buildBySql(String sqlTemp){
        return StringUtil.replace(sqlTemp,params);
    }

    /**
     * Writes the value twice: under key in params, and in params$ under the key that
     * StringUtil.append builds from "${", key and "}". Putting into either map directly leaves the
     * two out of step.
     */
    public void putParams(String key,Object value){
        params.put(key,value);
        params$.put(StringUtil.append("${",key,"}"),value);
    }

    /**
     * Prints StringUtil.parse$ applied to a sample template and a map from createMap. Nothing else
     * in this class calls it.
     */
    public static void main(String[] args) {
        System.out.println(StringUtil.parse$("sdfsdfs ${test}  ${aaa}", StringUtil.createMap(new Serializable[]{"${aaa}",111})));
    }

    public boolean checkParam(String key) {
        return params.containsKey(key);
    }

    /**
     * Merges every entry of the JSON object into requestParams. A key already present is
     * overwritten by the newer value, and getRequestParams returns this same live map.
     */
    public void addRequestParams(JSONObject jsonObject) {
        requestParams.putAll(jsonObject);
    }

    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    public String getMutualExclusion() {
        return mutualExclusion;
    }

    public void setMutualExclusion(String mutualExclusion) {
        this.mutualExclusion = mutualExclusion;
    }
}
