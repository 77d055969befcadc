/*
 * Resolves the sequence range a job run should process from its JobEnvironment and keeps the start
 * and end keys with it. For timer runs it asks the environment for sequence rows between the start
 * type and the end types, logs each row, and folds them into one start and one end. Thread runs
 * get null bounds and no row list, and any other running type throws SysException.
 */
package com.github.obmemex.schedule2.beans;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;

import java.util.Arrays;
import java.util.List;

public class SequenceHandler {

    private String startKey;
    private String[] endKey;
    private Long start;
    private Long end;
    private List<SequenceInfo> sequenceInfos;

    public static SequenceHandler create(JobEnvironment jobEnvironment, String startType, String endType) {
        // Wraps the single end type in a one-element array and delegates to the array overload.
        return create(jobEnvironment,startType,new String[]{endType});
    }


    public static SequenceHandler create(JobEnvironment jobEnvironment, String startType, String[] endType) {
        SequenceHandler sequenceHandler = new SequenceHandler();
        Long start,end;
        if(jobEnvironment.isTimer()){
            jobEnvironment.addLog("startType",startType,"endType",Arrays.toString(endType));
            List<SequenceInfo> sequenceInfos = jobEnvironment.sequenceInfos(startType,endType);
            jobEnvironment.addLog("序列数据量",sequenceInfos.size());
            if(StringUtil.listIsNull(sequenceInfos)){
                // An empty result gives -1 for both bounds, which a caller can tell apart from the
                // null bounds of a thread run.
                start = -1L;
                end = -1L;
                jobEnvironment.addLog("序列为空");
            }else{
                for (SequenceInfo sequenceInfo : sequenceInfos) {
                    jobEnvironment.addLog("序列信息",sequenceInfo.getTask(),sequenceInfo.getSourceTask(),sequenceInfo.getStartSequence(),sequenceInfo.getEndSequence());
                }
                // A single row is used directly. With several rows the minimum start and maximum
                // end are taken: rows (10,20) and (15,30) give start 10 and end 30. getAsLong
                // cannot fail because this branch only runs on a non-empty list.
                if(sequenceInfos.size()==1) {
                    SequenceInfo sequenceInfo = sequenceInfos.get(0);
                    start = sequenceInfo.getStartSequence();
                    end = sequenceInfo.getEndSequence();
                }else {
                    start = sequenceInfos.stream().mapToLong(SequenceInfo::getStartSequence).min().getAsLong();
                    end = sequenceInfos.stream().mapToLong(SequenceInfo::getEndSequence).max().getAsLong();
                }
            }
            sequenceHandler.setSequenceInfos(sequenceInfos);
        }else if(jobEnvironment.isThread()){
            jobEnvironment.addLog("立即执行不获取序列号");
            // sequenceInfos is left null here, so getSequenceInfos returns null for thread runs.
            start = null;
            end = null;
        }else{
            throw new SysException("类型不存在 "+jobEnvironment.taskRunningType());
        }
        sequenceHandler.setStart(start);
        sequenceHandler.setEnd(end);
        sequenceHandler.setStartKey(startType);
        sequenceHandler.setEndKey(endType);
        return sequenceHandler;
    }

    /**
     * Uses the fixed end type "jqfxEps".
     */
    public static SequenceHandler create(JobEnvironment jobEnvironment, String startType) {
        return create(jobEnvironment,startType,"jqfxEps");
    }

    public String getStartKey() {
        return startKey;
    }

    public void setStartKey(String startKey) {
        this.startKey = startKey;
    }

    public String[] getEndKey() {
        return endKey;
    }

    public void setEndKey(String[] endKey) {
        this.endKey = endKey;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public void setSequenceInfos(List<SequenceInfo> sequenceInfos) {
        this.sequenceInfos = sequenceInfos;
    }

    public List<SequenceInfo> getSequenceInfos() {
        return sequenceInfos;
    }
}
