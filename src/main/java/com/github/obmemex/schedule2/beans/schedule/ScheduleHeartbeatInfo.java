/*
 * Carries a scheduler instance's id, IP address, port and cluster name, together with its list of
 * TaskTimer entries, as plain fields with getters and setters and no checks.
 */
package com.github.obmemex.schedule2.beans.schedule;

import java.util.List;

public class ScheduleHeartbeatInfo {

    private String id;
    private String scheduleIp;
    private int schedulePort;
    private String clusterName;

    /**
     * The list is stored and returned as the same reference, so changing the list returned by
     * getTaskTimerList changes this object's contents. It stays null until it is set.
     */
    private List<TaskTimer> taskTimerList;

    public String getClusterName() {
        return clusterName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getScheduleIp() {
        return scheduleIp;
    }

    public void setScheduleIp(String scheduleIp) {
        this.scheduleIp = scheduleIp;
    }

    public int getSchedulePort() {
        return schedulePort;
    }

    public void setSchedulePort(int schedulePort) {
        this.schedulePort = schedulePort;
    }

    public List<TaskTimer> getTaskTimerList() {
        return taskTimerList;
    }

    public void setTaskTimerList(List<TaskTimer> taskTimerList) {
        this.taskTimerList = taskTimerList;
    }
}
