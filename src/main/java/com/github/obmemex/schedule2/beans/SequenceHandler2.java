/*
 * Fetches sequence rows for a timer run like SequenceHandler, but keeps every range separately
 * instead of folding them into one start and end. buildSql turns the ranges into an SQL condition,
 * one range per row joined with or. sameTime reports whether no row has a start below its end.
 * Thread runs leave the list null, and an unknown running type throws SysException.
 */
package com.github.obmemex.schedule2.beans;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.core.util.callback.JoinCallBack;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SequenceHandler2 {

    /**
     * The ${...} placeholders are filled by StringUtil.replace in buildSql. The lower bound is
     * exclusive and the upper inclusive, so adjacent ranges such as (10,20] and (20,30] never
     * match the same value.
     */
    public static String temp = " (${columnName} > ${sequenceStart} and ${columnName} <= ${sequenceEnd}) ";

    private String startKey;
    private String[] endKey;
    private List<SequenceInfo> sequenceInfos;

    public List<SequenceInfo> getSequenceInfos() {
        return sequenceInfos;
    }

    public void setSequenceInfos(List<SequenceInfo> sequenceInfos) {
        this.sequenceInfos = sequenceInfos;
    }

    public static SequenceHandler2 create(JobEnvironment jobEnvironment, String startType) {
        return create(jobEnvironment,startType,"jqfxEps");
    }

    public static SequenceHandler2 create(JobEnvironment jobEnvironment, String startType, String endType) {
        return create(jobEnvironment,startType,new String[]{endType});
    }

    public static SequenceHandler2 create(JobEnvironment jobEnvironment, String startType, String[] endType) {
        SequenceHandler2 sequenceHandler2 = new SequenceHandler2();
        if(jobEnvironment.isTimer()){
            jobEnvironment.addLog("startType",startType,"endType",Arrays.toString(endType));
            List<SequenceInfo> sequenceInfos = jobEnvironment.sequenceInfos(startType,endType);
            jobEnvironment.addLog("序列数据量",sequenceInfos.size());

            // An empty result is only logged and the list is stored as is, whereas SequenceHandler
            // sets -1 bounds in this case.
            if(StringUtil.listIsNull(sequenceInfos)){
                jobEnvironment.addLog("没有数据");
            }
            for (SequenceInfo sequenceInfo : sequenceInfos) {
                jobEnvironment.addLog("数据序列区间",sequenceInfo.getStartSequence(),sequenceInfo.getEndSequence());
            }


            sequenceHandler2.setSequenceInfos(sequenceInfos);
        }else if(jobEnvironment.isThread()){
            jobEnvironment.addLog("立即执行不获取序列号");
        }else{
            throw new SysException("类型不存在 "+jobEnvironment.taskRunningType());
        }
        sequenceHandler2.setStartKey(startType);
        sequenceHandler2.setEndKey(endType);
        return sequenceHandler2;
    }

    /**
     * True when there are no rows or every row has start not below end. Rows (5,5) and (7,9) give
     * false, because 7 < 9.
     */
    public boolean sameTime(){
        if(StringUtil.listIsNull(this.sequenceInfos)) return true;
        boolean same = true;
        for (SequenceInfo sequenceInfo : sequenceInfos) {
            if(sequenceInfo.getStartSequence() < sequenceInfo.getEndSequence() ){
                same = false;
                break;
            }
        }
        return same;
    }

    public String buildSql(String columnName){
        return buildSql(columnName,temp);
    }

    /**
     * Returns an empty string when there are no ranges, so callers must check before inserting it
     * into a WHERE clause. Otherwise each row fills the template with its own bounds. For example,
     * column id with row (10,20) yields " (id > 10 and id <= 20) ". The pieces go to
     * StringUtil.join with " or " as separator and "(" and ")" as the remaining arguments.
     */
    public String buildSql(String columnName,String sqlTemp){
        if(StringUtil.listIsNull(this.sequenceInfos)) return "";
        return StringUtil.join("(",")"," or ",sequenceInfos, new JoinCallBack<SequenceInfo>() {
            @Override
            public String call(SequenceInfo sequenceInfo) {
                long start = sequenceInfo.getStartSequence();
                long end = sequenceInfo.getEndSequence();
                Map<String,Object> param = new HashMap<>();
                param.put("columnName",columnName);
                param.put("sequenceStart",start);
                param.put("sequenceEnd",end);
                return StringUtil.replace(sqlTemp,param);
            }
        });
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
}
