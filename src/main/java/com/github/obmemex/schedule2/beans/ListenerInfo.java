/*
 * Holds one listener type's settings and a fingerprint of them. The constructor takes that type's
 * listeners from a map, using an empty list when the type is absent, then hashes the cycle and
 * every listener id with MD5. Comparing md5 values detects a change in cycle or listener ids
 * without comparing lists. No setter recomputes md5.
 */
package com.github.obmemex.schedule2.beans;

import com.github.obmemex.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListenerInfo {
    private String type;
    private String md5;
    private boolean enable;
    private long cycle;
    private List<MonitorListener> listenerList;

    public ListenerInfo(){}

    public ListenerInfo(String type,boolean enable,long cycle,Map<String,List<MonitorListener>> listenerMap){
        this.type = type;
        this.enable = enable;
        this.cycle = cycle;
        if(listenerMap.containsKey(type)){
            this.listenerList = listenerMap.get(type);
        }else{
            this.listenerList = new ArrayList<>();
        }
        // Must run after listenerList is assigned, because the hash reads the chosen list.
        this.md5 = md5(cycle,listenerList);
    }

    /**
     * Concatenates the time and each id in list order before hashing, e.g. cycle 60 with ids 7 and
     * 9 hashes the string "6079".
     */
    public String md5(long time,List<MonitorListener> listenerList){
        StringBuilder sb = new StringBuilder();
        sb.append(time);
        for(MonitorListener monitorListener : listenerList){
            sb.append(monitorListener.getId());
        }
        return StrUtil.encryptByMD5(sb.toString());
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getCycle() {
        return cycle;
    }

    public void setCycle(long cycle) {
        this.cycle = cycle;
    }

    public List<MonitorListener> getListenerList() {
        return listenerList;
    }

    public void setListenerList(List<MonitorListener> listenerList) {
        this.listenerList = listenerList;
    }

    @Override
    public String toString() {
        // Prints only the listener count, not the listeners themselves, and leaves out type.
        return "{" +
                "md5='" + md5 + '\'' +
                ", enable=" + enable +
                ", cycle=" + cycle +
                ", listenerList=" + listenerList.size() +
                '}';
    }
}
