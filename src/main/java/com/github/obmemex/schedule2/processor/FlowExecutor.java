/*
 * A single execute method that may throw any exception.
 */
package com.github.obmemex.schedule2.processor;

public interface FlowExecutor {

    void execute() throws Exception;

}
