package com.github.obmemex.schedule2.tools;

import java.util.UUID;

/**
 * One held lock: who took it, for which uid, when (epoch ms), and the lock id that releases it.
 */
public class LockInfo {
    private String server;
    private String uid;
    private String lockId = UUID.randomUUID().toString();
    private long lockTime = System.currentTimeMillis();

    public LockInfo(String server, String uid) {
        this.server = server;
        this.uid = uid;
    }

    public String getLockId() {
        return lockId;
    }

    public long getLockTime() {
        return lockTime;
    }

    public String getServer() {
        return server;
    }

    public String getUid() {
        return uid;
    }
}
