package com.github.obmemex.schedule2.tools;

/**
 * Answer of a TaskLock: 200 taken with its lid, 501 busy, 500 refused with a message.
 */
public class LockResult {
    private int code;
    private String lid;
    private String message;

    public static LockResult create(int code, String lid, String message) {
        LockResult lockResult = new LockResult();
        lockResult.code = code;
        lockResult.lid = lid;
        lockResult.message = message;
        return lockResult;
    }

    public int getCode() {
        return code;
    }

    public String getLid() {
        return lid;
    }

    public String getMessage() {
        return message;
    }
}
