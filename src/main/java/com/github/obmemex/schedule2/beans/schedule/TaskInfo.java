package com.github.obmemex.schedule2.beans.schedule;

import java.sql.Timestamp;

/**
 * One run of a task, built by the host. type is the running type, "TIMER" or "THREAD", and
 * originalInfo the task's definition.
 */
public class TaskInfo {
    private String id;
    private String type;
    private OriginalInfo originalInfo;
    private Timestamp next;
    private TimeBean timeRange;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public OriginalInfo getOriginalInfo() {
        return originalInfo;
    }

    public void setOriginalInfo(OriginalInfo originalInfo) {
        this.originalInfo = originalInfo;
    }

    public Timestamp getNext() {
        return next;
    }

    public void setNext(Timestamp next) {
        this.next = next;
    }

    public void setTimeRange(TimeBean timeRange) {
        this.timeRange = timeRange;
    }
}
