// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.message;

import java.util.Map;
import java.util.Set;

/**
 * A snapshot of a CommonMessageService: its pool size, how many items wait under each key, the
 * keys running an item now and the keys that are stopped.
 */
public class MessagePoolsInfo {

    private final int threads;
    private final Map<String, Integer> waiting;
    private final Set<String> running;
    private final Set<String> stopped;

    public MessagePoolsInfo(int threads, Map<String, Integer> waiting, Set<String> running, Set<String> stopped) {
        this.threads = threads;
        this.waiting = waiting;
        this.running = running;
        this.stopped = stopped;
    }

    public int getThreads() {
        return threads;
    }

    public Map<String, Integer> getWaiting() {
        return waiting;
    }

    public Set<String> getRunning() {
        return running;
    }

    public Set<String> getStopped() {
        return stopped;
    }

    @Override
    public String toString() {
        return "MessagePoolsInfo{threads=" + threads + ", waiting=" + waiting + ", running=" + running + ", stopped=" + stopped + "}";
    }
}
