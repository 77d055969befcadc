/*
 * Sends each row to every EPSWriter in list order, then signals success to the writers in the same
 * order.
 */
package com.github.obmemex.schedule2.beans.task;

import com.github.obmemex.schedule2.eps.writer.EPSWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpsWriterManager {

    private List<EPSWriter> epsWriters;

    public EpsWriterManager(List<EPSWriter> epsWriters) {
        this.epsWriters = epsWriters;
    }

    public void addData(Map<String, Object> map) throws Exception{
        // The copy is shallow, so nested mutable values are still shared between writers. If one
        // writer throws, the loop stops: later writers do not get the row, and in success they do
        // not get the call.
        for (EPSWriter epsWriter : this.epsWriters) {
            // a copy each: a writer's converter (CkWriterConvert) changes the row in place
            epsWriter.addData(new HashMap<>(map));
        }
    }

    public void success() throws Exception {
        for (EPSWriter epsWriter : this.epsWriters) {
            epsWriter.success();
        }
    }
}
