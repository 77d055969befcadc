/*
 * Gives each task uid an in-memory exclusive lock within one JVM. lock waits until no entry exists
 * for the uid, then records a LockInfo and returns its lock id. unlock removes the entry whose id
 * matches, so a caller must pass back the id it received. One ReentrantLock guards the map for
 * both methods.
 */
package com.github.obmemex.schedule2.tools;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.face.TaskLock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTaskLock extends TaskLock {
    /**
     * Guards every read and write of lockMap; the HashMap itself has no thread safety.
     */
    private Lock lock=new ReentrantLock();
    /**
     * Maps a task uid to its current holder; an entry means the uid is locked.
     */
    private Map<String, LockInfo> lockMap=new HashMap<>();
    private static final Logger logger= LoggerFactory.getLogger(DefaultTaskLock.class);
    @Override
    public LockResult lock(String server, JobEnvironment jobEnvironment, String uid) {
        boolean flag=true;
        LockInfo lockInfo=null;

        // The loop retries without pausing or a timeout. Each round releases the mutex so that
        // unlock can run and remove the entry this call is waiting on.
        while (flag){
            lock.lock();
            try {
                // forget the holder seen in the previous round so a released lock can be taken
                lockInfo =null;
                if (lockMap.containsKey(uid))
                    lockInfo =lockMap.get(uid);
                if (lockInfo ==null){
                    lockInfo =new LockInfo(server,uid);
                    lockMap.put(uid, lockInfo);
                    flag=false;
                    logger.info("client {} 获得 {} 锁 {} ",server,uid,lockInfo.getLockId());
                }else {
                    long time= lockInfo.getLockTime();
                    // 1800000 ms is 30 minutes. Once the holder exceeds that, the warning repeats
                    // on every round, but the caller keeps waiting and the holder is not evicted.
                    if (System.currentTimeMillis()-time > 1800000L){
                        logger.warn(" {} 获取锁 {} 超过30 分钟", lockInfo.getServer(), lockInfo.getUid());
                    }
                }
            }finally {
                lock.unlock();
            }
        }

        // Code 200 and the lock id are returned; the id is what unlock later needs.
        return LockResult.create(200,lockInfo.getLockId(),"");
    }

    @Override
    public void unlock(String server, JobEnvironment jobEnvironment, String id, String lid) {
        // Only lid is used to find the entry; server and id are not checked. A lid that matches
        // nothing throws SysException.
        lock.lock();
        try {
            // the entry is found by the lid that lock handed back
            if (!lockMap.values().removeIf(lockInfo -> lockInfo.getLockId().equals(lid)))
                throw new SysException("锁匙错误");
        }finally {
            lock.unlock();
        }

    }

    @Override
    public String toString() {
        return "DefaultTaskLock{" +
                "lockMap=" + lockMap +
                '}';
    }
}
