/*
 * Holds one task's record on top of the scheduling fields inherited from TaskBase. The record
 * covers identity, state, creation time, environment, its OriginalParam list, log size, a schedule
 * count, four further int counters and the last run. taskKey derives a key from the inherited
 * mutual-exclusion value and the name. The rest are plain accessors, and toString prints only part
 * of the state.
 */
package com.github.obmemex.schedule2.beans.schedule;

import com.github.obmemex.core.util.StringUtil;

import java.util.List;

public class OriginalInfo extends TaskBase {

    private String id;
    private String name;
    private int state;
    private String createTime;
    private String environment;
    /**
     * This field has no private modifier, so code in the same package can read or replace the list
     * directly as well as through the accessors. The setter stores the given reference without
     * copying it.
     */
    List<OriginalParam> originalParams;
    private long logSize;
    private int scheduleCount;
    private int zbyx;
    private int yxz;
    private int ywc;
    private int yc;


    private String lastRun;

    /**
     * Builds the key from getMutualExclusion() and getName(), in that order, via
     * StringUtil.valueOf. Either value is still null if its setter was never called.
     */
    public String taskKey(){
        return StringUtil.valueOf(getMutualExclusion(),getName());
    }

    public String getLastRun() {
        return lastRun;
    }

    public void setLastRun(String lastRun) {
        this.lastRun = lastRun;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public List<OriginalParam> getOriginalParams() {
        return originalParams;
    }

    public void setOriginalParams(List<OriginalParam> originalParams) {
        this.originalParams = originalParams;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Both overrides read and write the protected taskType field inherited from TaskBase, so they
     * behave the same as the base accessors.
     */
    @Override
    public String getTaskType() {
        return taskType;
    }

    @Override
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public int getScheduleCount() {
        return scheduleCount;
    }

    public void setScheduleCount(int scheduleCount) {
        this.scheduleCount = scheduleCount;
    }

    public int getZbyx() {
        return zbyx;
    }

    public void setZbyx(int zbyx) {
        this.zbyx = zbyx;
    }

    public int getYxz() {
        return yxz;
    }

    public void setYxz(int yxz) {
        this.yxz = yxz;
    }

    public int getYwc() {
        return ywc;
    }

    public void setYwc(int ywc) {
        this.ywc = ywc;
    }

    public int getYc() {
        return yc;
    }

    public void setYc(int yc) {
        this.yc = yc;
    }

    @Override
    public String toString() {
        // Prints id, name, state and createTime plus six inherited fields. The returned text
        // leaves out environment, originalParams, logSize, lastRun, the counters, endTime and the
        // parameter maps.
        return "OriginalInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", state=" + state +
                ", createTime='" + createTime + '\'' +
                ", beforeHour=" + beforeHour +
                ", startTime='" + startTime + '\'' +
                ", status=" + status +
                ", bean='" + bean + '\'' +
                ", scheduleId='" + scheduleId + '\'' +
                ", taskType='" + taskType + '\'' +
                '}';
    }

    public void setLogSize(long logSize) {
        this.logSize = logSize;
    }

    public long getLogSize() {
        return logSize;
    }
}
