package com.github.obmemex.schedule2.beans;

/**
 * One stored sequence range: the task it belongs to, the source task it reads from, and the range
 * from startSequence to endSequence.
 */
public class SequenceInfo {
    private String task;
    private String sourceTask;
    private long startSequence;
    private long endSequence;

    public SequenceInfo(String task, String sourceTask, long startSequence, long endSequence) {
        this.task = task;
        this.sourceTask = sourceTask;
        this.startSequence = startSequence;
        this.endSequence = endSequence;
    }

    public String getTask() {
        return task;
    }

    public String getSourceTask() {
        return sourceTask;
    }

    public long getStartSequence() {
        return startSequence;
    }

    public long getEndSequence() {
        return endSequence;
    }
}
