/*
 * Contract for readers that push source rows into an EpsWriterManager and then finish with end.
 */
package com.github.obmemex.schedule2.eps.reader;

import com.github.obmemex.schedule2.beans.task.EpsWriterManager;

public interface EPSReader {


    void readData(EpsWriterManager epsWriterManager) throws Exception;

    void end() throws Exception;
}
