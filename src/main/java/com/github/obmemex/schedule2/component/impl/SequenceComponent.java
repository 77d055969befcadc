/*
 * Reads a sequence range for each entry of the config array, logs it and publishes it as job
 * parameters. success then, only for timer jobs, writes each collected handler back through
 * updateSequence. execute fills the handler list and success reads it, and the list is never
 * cleared on this instance.
 */
package com.github.obmemex.schedule2.component.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.schedule2.beans.SequenceHandler;
import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;

import java.util.ArrayList;
import java.util.List;

public class SequenceComponent extends AbstractComponentProcessor {

    private List<SequenceHandler> sequenceHandlers = new ArrayList<>();

    @Override
    public void execute() throws Exception {
        JSONObject componentParams = componentInfo.getComponentParams();
        JSONArray jsonArray = componentParams.getJSONArray("config");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String startType = jsonObject.getString("startType");
            String endType = jsonObject.getString("endType");
            // Each entry names a startType and an endType, and the handler derives the start and
            // end values from them.
            SequenceHandler sequenceHandler = SequenceHandler.create(jobEnvironment, startType, endType);
            Long start = sequenceHandler.getStart();
            Long end = sequenceHandler.getEnd();
            jobEnvironment.addLog("数据序列区间", startType, start, endType, end);
            sequenceHandlers.add(sequenceHandler);
            // Both keys come from startType. For startType "case" the parameters are
            // caseStartSequence and caseEndSequence, so two entries with the same startType
            // overwrite each other's values.
            String startKey = startType.concat("StartSequence");
            String endKey = startType.concat("EndSequence");
            jobEnvironment.addLog("数据序列区间", startKey, start, endKey, end);
            jobEnvironment.putParams(startKey, start);
            jobEnvironment.putParams(endKey, end);

        }
    }

    @Override
    public void end() throws Exception {

    }

    @Override
    public void success() throws Exception {
        if (jobEnvironment.isTimer()) {
            for (SequenceHandler sequenceHandler : sequenceHandlers) {
                // The handler's end value is logged under its start key as the next starting
                // sequence before it is persisted.
                jobEnvironment.addLog("下次开始序列", sequenceHandler.getStartKey(), sequenceHandler.getEnd());
                jobEnvironment.updateSequence(sequenceHandler);
            }
        }
    }

    @Override
    public void error(Exception e) throws Exception {

    }

    @Override
    protected void init(JobEnvironment jobEnvironment, ComponentInfo componentInfo, JSONObject componentParam) {

    }
}
