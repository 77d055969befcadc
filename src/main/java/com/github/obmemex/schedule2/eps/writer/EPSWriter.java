/*
 * Defines a row sink's lifecycle: setup, data for each row, a success call and an end call.
 */
package com.github.obmemex.schedule2.eps.writer;

import java.util.Map;

public interface EPSWriter {

    void addData(Map<String, Object> map) throws Exception;

    void init() throws Exception;

    void end() throws Exception;

    void success() throws Exception;

}
