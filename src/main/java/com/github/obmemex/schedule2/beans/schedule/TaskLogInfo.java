package com.github.obmemex.schedule2.beans.schedule;

/**
 * One log entry of a run: its key, name and value, the run's id and the entry's step.
 */
public class TaskLogInfo {
    private String key;
    private String name;
    private String value;
    private String taskId;
    private int step;

    public TaskLogInfo(String key, String name, String value, String taskId, int step) {
        this.key = key;
        this.name = name;
        this.value = value;
        this.taskId = taskId;
        this.step = step;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
