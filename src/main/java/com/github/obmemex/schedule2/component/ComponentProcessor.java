/*
 * Contract for the work of one component. ComponentManager calls init when it is constructed and
 * execute once the predecessors are done; success, error and end arrive only for enabled
 * components.
 */
package com.github.obmemex.schedule2.component;

import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;

public interface ComponentProcessor{
    void execute() throws Exception;
    void init(JobEnvironment jobEnvironment, ComponentInfo componentInfo) throws Exception;
    void end() throws Exception;

    void success() throws Exception;

    void error(Exception e) throws Exception;
}
