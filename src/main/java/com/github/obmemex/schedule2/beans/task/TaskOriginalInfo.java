package com.github.obmemex.schedule2.beans.task;

import com.github.obmemex.schedule2.beans.schedule.OriginalInfo;

import java.util.List;

/**
 * A task definition with its components. When it has none, BaseTaskProcessor asks the service.
 */
public class TaskOriginalInfo extends OriginalInfo {
    private List<ComponentInfo> componentInfos;

    public List<ComponentInfo> getComponentInfos() {
        return componentInfos;
    }

    public void setComponentInfos(List<ComponentInfo> componentInfos) {
        this.componentInfos = componentInfos;
    }
}
