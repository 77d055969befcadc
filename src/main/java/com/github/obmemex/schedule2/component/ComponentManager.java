/*
 * Wraps one ComponentInfo together with the processor that does its work and the list of its
 * resolved predecessors. The constructor creates the processor from the bean class name,
 * initialises the parameters and the processor, sets the state to 0, and resolves the
 * comma-separated predecessor numbers against the shared map. execute runs the processor only once
 * every predecessor is at state 1. Because predecessors are the same ComponentInfo objects held by
 * the other managers, a state change made by one manager is seen by the others at once. The
 * lifecycle methods delegate directly to the processor.
 */
package com.github.obmemex.schedule2.component;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComponentManager {
    private ComponentInfo componentInfo;
    private ComponentProcessor componentProcessor;
    private List<ComponentInfo> predecessorTaskList = new ArrayList<>();
    private JobEnvironment jobEnvironment;
    public ComponentManager(JobEnvironment jobEnvironment, ComponentInfo componentInfo, Map<Integer, ComponentInfo> componentInfoMap) throws Exception {
        // The processor is created and initialised before the predecessors are checked, so an
        // unknown predecessor throws after the processor's init has already run.
        ComponentProcessor componentProcessor = createProcessor(componentInfo);
        jobEnvironment.addLog("加载组件", componentInfo.getName(), componentInfo.getBean());
        componentInfo.initParams(jobEnvironment);
        componentProcessor.init(jobEnvironment, componentInfo);
        componentInfo.setState(0);
        this.componentInfo = componentInfo;
        this.jobEnvironment = jobEnvironment;
        this.componentProcessor = componentProcessor;
        if (StringUtil.notNull(componentInfo.getPredecessorTask())){
            // "1,3" gives predecessors 1 and 3. "1, 3" or "1,,3" makes parseInt throw
            // NumberFormatException, while a trailing comma is harmless because split drops
            // trailing empty parts.
            String[] tasks = componentInfo.getPredecessorTask().split(",");
            for (String taskStr: tasks){
                int task = Integer.parseInt(taskStr);
                // A component may list its own bh. It then waits on itself, never runs, and start
                // reports it as a cycle.
                if (componentInfoMap.containsKey(task)){
                    ComponentInfo preTask = componentInfoMap.get(task);
                    predecessorTaskList.add(preTask);
                }else{
                    throw new SysException("找不到前置任务 "+task);
                }
            }
        }
        jobEnvironment.addLog("前置任务", componentInfo.getName(), predecessorTaskList.size());
    }

    public static ComponentProcessor createProcessor(ComponentInfo componentInfo) throws Exception {
       // The bean class needs an accessible no-argument constructor and must implement
       // ComponentProcessor, or the cast throws ClassCastException.
       return (ComponentProcessor)Class.forName(componentInfo.getBean()).newInstance();
    }

    /**
     * Returns 1 when the component moves from state 0 to 1 during this call, and 0 otherwise. With
     * no predecessors, total and done are both 0, so it runs at once. With two predecessors and
     * one done, it returns 0.
     */
    public int execute() throws Exception {
        long total = predecessorTaskList.size();
        long done = predecessorTaskList.stream().filter(predecessor -> predecessor.getState() == 1).count();
        jobEnvironment.addLog("前置任务状态", componentInfo.getName(), "完成数量/总数量", done, "/", total);
        if (total == done){
            if (componentInfo.getState() == 0){
                if (componentInfo.isEnableFlag()){
                    jobEnvironment.addLog("执行任务", componentInfo.getName(), componentInfo.getId());
                    jobEnvironment.executeFlow(componentInfo.getId(),componentInfo.getName(),()->{componentProcessor.execute();} );
                }else{
                    jobEnvironment.addLog("任务以停用无法执行", componentInfo.getName(), componentInfo.getId());
                }
                // Set only after executeFlow returns. If the processor throws, the state stays 0
                // and the exception propagates out of start.
                componentInfo.setState(1);
                return 1;
            }
        }
        return 0;
    }



    /**
     * Prints the count for an empty predecessor list, which is 0.
     */
    public static void main(String[] args) {
        List<ComponentInfo> predecessorTaskList = new ArrayList<>();
        long done = predecessorTaskList.stream().filter(predecessor -> predecessor.getState() == 1).count();
        System.out.println(done);
    }


    public void success() throws Exception {
        componentProcessor.success();
    }

    public void end() throws Exception {
        componentProcessor.end();
    }

    public void error(Exception e) throws Exception {
        componentProcessor.error(e);
    }

    public int getState(){
        return componentInfo.getState();
    }

    public String getId(){
        return componentInfo.getId();
    }

    public String getName() {
        return componentInfo.getName();
    }

    public boolean isEnableFlag() {
        return componentInfo.isEnableFlag();
    }

    /**
     * Only the state is reset; the processor and the predecessor list are reused.
     */
    public void init(){
        componentInfo.setState(0);
    }
}
