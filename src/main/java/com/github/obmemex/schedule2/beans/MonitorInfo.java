/*
 * Carries the state of one monitored host and its collection settings. This includes identity and
 * session, online, offline and update dates, metric enable flags with their long values, and log
 * settings. It also holds the ListenerInfo list, a map of listener fingerprints and name lists for
 * disks, network entries and containers. It has no logic beyond accessors and toString.
 */
package com.github.obmemex.schedule2.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorInfo{
    private String id;
    private long session;
    private String name;
    private Date onlineTime;
    private int state;
    private Date offlineTime;
    private Date updateTime;
    private String host;

    /**
     * Five of these flags pair with a long below: cpu, memory, disk, net and process.
     * enableDockerProcess has no long of its own, and logEnable pairs with logTime.
     */
    private boolean enableCpu;
    private boolean enableMemory;
    private boolean enableNet;
    private boolean enableDisk;
    private boolean enableProcess;
    private boolean enableDockerProcess;
    private long cpuTime;
    private long memoryTime;
    private long diskTime;
    private long netTime;
    private long processTime;
    private boolean logEnable;
    private long logTime;

    /**
     * Not initialized, unlike the collections below, so it stays null until setListenerInfos runs,
     * and toString then prints null.
     */
    private List<ListenerInfo> listenerInfos;

    /**
     * Starts as an empty HashMap, so getListenerMD5 returns a usable map before any setter call.
     * The setter stores whatever reference it receives.
     */
    private Map<String,String> listenerMD5 = new HashMap<>();

    private List<String> diskList = new ArrayList<>();

    private List<String> netList = new ArrayList<>();

    /**
     * A single String rather than a list like the disk, net and docker names; it starts empty
     * instead of null.
     */
    private String processList = "";

    private List<String> dockerList = new ArrayList<>();

    /**
     * Returns the stored list itself, so changes made through it alter this object; the other list
     * and map getters behave the same way.
     */
    public List<String> getDiskList() {
        return diskList;
    }

    public void setDiskList(List<String> diskList) {
        this.diskList = diskList;
    }

    public List<String> getNetList() {
        return netList;
    }

    public void setNetList(List<String> netList) {
        this.netList = netList;
    }

    public String getProcessList() {
        return processList;
    }

    public void setProcessList(String processList) {
        this.processList = processList;
    }

    public List<String> getDockerList() {
        return dockerList;
    }

    public void setDockerList(List<String> dockerList) {
        this.dockerList = dockerList;
    }

    public long getSession() {
        return session;
    }

    public void setSession(long session) {
        this.session = session;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(Date onlineTime) {
        this.onlineTime = onlineTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getOfflineTime() {
        return offlineTime;
    }

    public void setOfflineTime(Date offlineTime) {
        this.offlineTime = offlineTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isEnableDockerProcess() {
        return enableDockerProcess;
    }

    public void setEnableDockerProcess(boolean enableDockerProcess) {
        this.enableDockerProcess = enableDockerProcess;
    }

    public Map<String,String> getListenerMD5() {
        return listenerMD5;
    }

    public void setListenerMD5(Map<String,String> listenerMD5) {
        this.listenerMD5 = listenerMD5;
    }

    public boolean isEnableNet() {
        return enableNet;
    }

    public void setEnableNet(boolean enableNet) {
        this.enableNet = enableNet;
    }

    public boolean isEnableDisk() {
        return enableDisk;
    }

    public void setEnableDisk(boolean enableDisk) {
        this.enableDisk = enableDisk;
    }

    public boolean isEnableProcess() {
        return enableProcess;
    }

    public void setEnableProcess(boolean enableProcess) {
        this.enableProcess = enableProcess;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public long getMemoryTime() {
        return memoryTime;
    }

    public void setMemoryTime(long memoryTime) {
        this.memoryTime = memoryTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getDiskTime() {
        return diskTime;
    }

    public void setDiskTime(long diskTime) {
        this.diskTime = diskTime;
    }

    public long getNetTime() {
        return netTime;
    }

    public void setNetTime(long netTime) {
        this.netTime = netTime;
    }

    public long getProcessTime() {
        return processTime;
    }

    public void setProcessTime(long processTime) {
        this.processTime = processTime;
    }

    public boolean isEnableCpu() {
        return enableCpu;
    }

    public void setEnableCpu(boolean enableCpu) {
        this.enableCpu = enableCpu;
    }

    public boolean isEnableMemory() {
        return enableMemory;
    }

    public void setEnableMemory(boolean enableMemory) {
        this.enableMemory = enableMemory;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    @Override
    public String toString() {
        // Covers id, the enable flags, the long values and listenerInfos. It leaves out session,
        // name, state, host, the three dates, the listener map and the name lists. Each
        // listenerInfos entry prints through ListenerInfo.toString.
        return "MonitorInfo{" +
                "id='" + id + '\'' +

                ", enableCpu=" + enableCpu +
                ", enableMemory=" + enableMemory +
                ", enableNet=" + enableNet +
                ", enableDisk=" + enableDisk +
                ", enableProcess="+ enableProcess +

                ", enableDockerProcess=" + enableDockerProcess +
                ", cpuTime=" + cpuTime +
                ", memoryTime=" + memoryTime +
                ", diskTime=" + diskTime +
                ", netTime=" + netTime +
                ", processTime=" + processTime +
                ", logEnable=" + logEnable +
                ", logTime=" + logTime +
                ", listenerInfos=" + listenerInfos +
                '}';
    }

    public void setListenerInfos(List<ListenerInfo> listenerInfos) {
        this.listenerInfos = listenerInfos;
    }

    public List<ListenerInfo> getListenerInfos() {
        return listenerInfos;
    }
}
