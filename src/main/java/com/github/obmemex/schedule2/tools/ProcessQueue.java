/*
 * Lets a thread wait for an asynchronous callback keyed by task id. put registers a one-shot
 * latch, count stores the callback JSON and releases the latch, and data then hands that JSON to
 * the waiter once. All methods synchronize on the class, so both maps change together.
 */
package com.github.obmemex.schedule2.tools;

import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ProcessQueue {
    private static final Map<String, CountDownLatch> queue=new HashMap<>();
    private static final Map<String, JSONObject> callBackData=new HashMap<>();

    /**
     * A second put for the same key replaces the map entry, so only the newest latch can be
     * released by count or remove.
     */
    public static synchronized CountDownLatch put(String key){
        CountDownLatch countDownLatch=new CountDownLatch(1);
        queue.put(key,countDownLatch);
        return countDownLatch;
    }

    public static synchronized void count(JSONObject data){
        String taskId=data.getString("taskId");
        // A callback with no waiting latch is dropped; its data is not kept.
        if (queue.containsKey(taskId)){
            callBackData.put(taskId,data);
            queue.get(taskId).countDown();
            queue.remove(taskId);
        }
    }

    public static synchronized void remove(String key){
        if (queue.containsKey(key)){
            // A null entry marks a cancelled wait, so data returns an empty object instead of
            // callback content.
            callBackData.put(key,null);
            queue.get(key).countDown();
            queue.remove(key);
        }
    }

    /**
     * Consumes the stored JSON on first read. A missing key or a null marker yields an empty
     * JSONObject, and the null marker stays in the map.
     */
    public static synchronized JSONObject data(String key){
        if (callBackData.containsKey(key)) {
            JSONObject jsonObject = callBackData.get(key);
            if (jsonObject!=null){
                callBackData.remove(key);
                return jsonObject;
            }
        }
        return new JSONObject();
    }
}
