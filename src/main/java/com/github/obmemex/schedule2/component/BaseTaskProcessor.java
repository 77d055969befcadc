/*
 * Runs a job as a set of components ordered by predecessor numbers. init takes the components from
 * the job's parameters or, if those are empty, from the task service. It indexes them by bh and
 * wraps each one in a ComponentManager, which resolves its predecessors and sets its state to 0.
 * start makes repeated passes over the managers still at state 0 until none remain, the job stops,
 * or a pass makes no progress. success, error and end are forwarded only to enabled components.
 * periodicInitialization resets every component to state 0 and clears the flow so the next run
 * starts over.
 */
package com.github.obmemex.schedule2.component;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.face.TaskProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BaseTaskProcessor extends TaskProcessor{
    private List<ComponentInfo> componentInfos;
    /**
     * Keyed by bh and shared with every ComponentManager, which uses it to look up its predecessor
     * numbers.
     */
    private Map<Integer, ComponentInfo> componentInfoMap = new HashMap<>();
    private List<ComponentManager> componentManagers = new ArrayList<>();




    @Override
    protected void init() throws Exception {
        String originalId = originalInfo.getId();
        List<ComponentInfo> list = originalInfo.getComponentInfos();
        if (StringUtil.listNotNull(list)){
            jobEnvironment.addLog("从参数中获取组件");
            componentInfos = list;
        }else{
            jobEnvironment.addLog("从数据库获取组件");
            componentInfos = taskInfoService.componentList(originalId);
        }
        // Collectors.toMap throws IllegalStateException if two components share a bh, so init
        // fails on duplicates.
        componentInfoMap = componentInfos.stream().collect(Collectors.toMap(ComponentInfo::getBh, componentInfo -> componentInfo));
        // A ComponentManager constructor throws when a predecessor number is not in the map, which
        // makes init fail.
        for (ComponentInfo componentInfo: componentInfos){
            ComponentManager componentManager = new ComponentManager(jobEnvironment, componentInfo, componentInfoMap);
            componentManagers.add(componentManager);
        }
    }

    @Override
    public void start() throws Exception {
        List<ComponentManager> executeAble = executeAbleList();
        jobEnvironment.addLog("待执行任务",executeAble==null?0:executeAble.size());
        // The loop ends when every component has reached a state other than 0, or the job stops,
        // or a pass runs none of them (their predecessors form a cycle), which fails the job.
        while (StringUtil.listNotNull(executeAble)){
            // Counts the managers that moved to state 1 during this pass. Order matters: with A
            // (bh 1) listed before B (predecessor 1), A sets its state to 1 first, so B also runs
            // in the same pass. With B listed first, B returns 0 and A returns 1, and B runs in
            // the next pass.
            int executed = 0;
            for (ComponentManager componentManager: executeAble){
                    executed += componentManager.execute();
                    if (jobEnvironment.isStop()){
                        jobEnvironment.addLog("任务停止运行");
                        break;
                    }

                }
            // A stop ends start normally, without an exception, and leaves any remaining
            // components at state 0.
            if (jobEnvironment.isStop()){
                jobEnvironment.addLog("后续任务停止运行");
                return;
            }
            if (executed == 0){
                throw new SysException("前置任务循环依赖, 无法执行 " + executeAble.stream().map(ComponentManager::getName).collect(Collectors.toList()));
            }
            executeAble = executeAbleList();
            jobEnvironment.addLog("待执行任务",executeAble==null?0:executeAble.size());
        }
    }

    /**
     * State 0 means not yet run. A disabled component still moves to state 1 in execute, so it
     * never blocks its successors.
     */
    private List<ComponentManager> executeAbleList() {
        return componentManagers.stream().filter(o -> o.getState() == 0).collect(Collectors.toList());
    }


    @Override
    public void success() throws Exception {

        // Only enabled components receive the callback, even though disabled ones were also marked
        // done.
        for (ComponentManager componentManager: componentManagers){
            if (componentManager.isEnableFlag()){
                componentManager.success();
            }
        }
    }

    @Override
    public void periodicInitialization() {
        // Every component is reset, disabled ones included, but no processor is re-created or
        // re-initialised.
        for (ComponentManager componentManager: componentManagers){
            componentManager.init();
        }
        jobEnvironment.clearFlow();
    }

    @Override
    public void error(Exception e) throws Exception {
        for (ComponentManager componentManager: componentManagers){
            if (componentManager.isEnableFlag()){
                componentManager.error(e);
            }
        }
    }

    @Override
    public void end() throws Exception {
        for (ComponentManager componentManager: componentManagers){
            if (componentManager.isEnableFlag()){
                componentManager.end();
            }
        }
    }
}
