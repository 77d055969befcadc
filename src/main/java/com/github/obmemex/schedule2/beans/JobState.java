/*
 * Names the three job states that createTaskInfo and executeTask accept.
 */
package com.github.obmemex.schedule2.beans;

public enum JobState{
    LAST_FAIL,NEW_TASK,RELOAD
}
