/*
 * Static front for one shared CommonMessageService. Callers register a group under a key with its
 * DataRunner, feed data to it, and control it by key with start, stop, clear and remove. done ends
 * the whole service.
 */
package com.github.obmemex.schedule2.tools;

import com.github.obmemex.core.message.CommonMessageService;
import com.github.obmemex.core.message.DataRunner;
import com.github.obmemex.core.message.MessageBean;
import com.github.obmemex.core.message.MessagePoolsInfo;
import com.github.obmemex.schedule2.job.ThreadJob;

import java.util.List;

public class MessageManager {
    /**
     * Single static instance shared by every caller in the class loader, so all groups live in one
     * service.
     */
    private static CommonMessageService commonMessageService=new CommonMessageService(8);

    public static void addGroup(String key, DataRunner dataRunner,String name){
        commonMessageService.addGroup(key,dataRunner,name,0);
    }

    public static void add(String key,Object data){
        commonMessageService.add(key,data);
    }

    public static void addNew(String key, String taskId, DataRunner dataRunner,String name,Object data){
        commonMessageService.addNew(key,taskId,dataRunner,name,0,data);
    }

    public static void done(){
        // Ends the shared service for every group, not one key.
        commonMessageService.end();
    }

    public static MessagePoolsInfo info(){
        return commonMessageService.messageInfo();
    }

    public static List<MessageBean> list(String key){
        return commonMessageService.dataQueues(key);
    }

    public static void stop(String key){
        commonMessageService.stop(key);
    }

    public static void clear(String key){
        commonMessageService.clear(key);
    }

    public static void remove(String key,String id){
        commonMessageService.remove(key,id);
    }

    public static void start(String key){
        commonMessageService.start(key);
    }

    public static void removeGroup(String key){
        commonMessageService.removeGroup(key);
    }

    public static ThreadJob runnerTask(String key, String id){
        // The runner registered under the key and id is cast to ThreadJob; any other runner type
        // throws ClassCastException.
        return (ThreadJob) commonMessageService.runnerTask(key,id);
    }
}
