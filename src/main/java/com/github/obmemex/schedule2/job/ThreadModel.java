/*
 * Runner contract over OriginalInfo messages that also exposes a running flag, task id and numeric
 * state.
 */
package com.github.obmemex.schedule2.job;

import com.github.obmemex.core.message.DataRunner;
import com.github.obmemex.schedule2.beans.schedule.OriginalInfo;

public interface ThreadModel extends DataRunner<OriginalInfo> {

    void setRunning(boolean running);

    boolean isRunning();

    String getId();

    int getState();
}
