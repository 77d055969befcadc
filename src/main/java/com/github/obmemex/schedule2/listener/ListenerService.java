/*
 * Receives TaskLogInfo entries through add, on top of the DataRunner contract.
 */
package com.github.obmemex.schedule2.listener;

import com.github.obmemex.core.message.DataRunner;
import com.github.obmemex.schedule2.beans.schedule.TaskLogInfo;

public interface ListenerService extends DataRunner<TaskLogInfo> {


    void add(TaskLogInfo info);

}
