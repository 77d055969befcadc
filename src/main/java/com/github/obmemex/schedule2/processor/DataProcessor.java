/*
 * A unit of work whose execute may throw any exception.
 */
package com.github.obmemex.schedule2.processor;

public interface DataProcessor {

    void execute() throws Exception;


}
