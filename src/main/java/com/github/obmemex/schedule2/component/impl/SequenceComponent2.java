/*
 * For timer jobs only, builds sequence ranges per source task from the startType and the
 * comma-separated sequenceYjTypes parameters. It publishes each range, plus a generated
 * sequenceSql, as job parameters, and on success persists the handler through updateSequence. When
 * there is no sequence data, or the handler reports the same time, execute returns early; if the
 * stop parameter is true it also asks the job to stop.
 */
package com.github.obmemex.schedule2.component.impl;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.beans.SequenceHandler2;
import com.github.obmemex.schedule2.beans.SequenceInfo;
import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;

import java.util.List;

public class SequenceComponent2 extends AbstractComponentProcessor {

    private SequenceHandler2 sequenceHandler;

    @Override
    protected void init(JobEnvironment jobEnvironment, ComponentInfo componentInfo, JSONObject jsonObject) {

    }

    @Override
    public void execute() throws Exception {
        if (!jobEnvironment.isTimer()) {
            return;
        }
        String startType = componentParam.getString("startType");
        String sequenceTypes = componentParam.getString("sequenceYjTypes");
        String columnName = componentParam.getString("columnName");

        // sqlTemp falls back to the handler's default template when the parameter is absent.
        String sqlTemp = StringUtil.mapValueString(componentParam, "sqlTemp", SequenceHandler2.temp);

        if (StringUtil.isNull(sequenceTypes)) {
            throw new Exception("参数为空 sequenceYjTypes");
        }

        // With sequenceYjTypes "a,b" the handler receives the two types "a" and "b".
        sequenceHandler = SequenceHandler2.create(jobEnvironment, startType, sequenceTypes.split(","));
        List<SequenceInfo> sequenceInfoList = sequenceHandler.getSequenceInfos();
        Boolean flag = componentParam.getBoolean("stop");

        if (StringUtil.listIsNull(sequenceInfoList)) {
            jobEnvironment.addLog("没有数据");
            // stop may be null; only an explicit true halts the job, otherwise this step just
            // skips.
            if (flag != null && flag) {
                jobEnvironment.setStop(true);
            }
            return;
        }
        boolean same = sequenceHandler.sameTime();
        if (same) {
            jobEnvironment.addLog("时间相同任务停止");
            if (flag != null && flag) {
                jobEnvironment.setStop(true);
            }
            return;
        }

        for (SequenceInfo sequenceInfo : sequenceInfoList) {
            String source = sequenceInfo.getSourceTask();
            Long start = sequenceInfo.getStartSequence();
            Long end = sequenceInfo.getEndSequence();
            // The key is startType plus the source task with every hyphen and underscore removed.
            // For example, startType "x" and source "task_1-a" give "xtask1a", published as
            // xtask1aStartSequence and xtask1aEndSequence.
            String key = startType.concat(source).replaceAll("-|_", "");
            jobEnvironment.addLog("数据序列区间", startType, "->", source, key, start, end);
            jobEnvironment.putParams(key.concat("StartSequence"), start);
            jobEnvironment.putParams(key.concat("EndSequence"), end);
        }
        String sequenceSql = sequenceHandler.buildSql(columnName, sqlTemp);

        jobEnvironment.putParams("sequenceSql", sequenceSql);
    }

    @Override
    public void end() throws Exception {

    }

    @Override
    public void success() throws Exception {
        // The handler stays null for non-timer jobs or when sequenceYjTypes was missing. After the
        // no-data or same-time returns it is already set, so the update still runs.
        if (jobEnvironment.isTimer() && sequenceHandler != null) {
            jobEnvironment.updateSequence(sequenceHandler);
        }
    }

    @Override
    public void error(Exception e) throws Exception {

    }

}
