// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.message;

/**
 * One item waiting in a key's queue: the data and the id of the runner it is for (null for the
 * key's own runner from addGroup).
 */
public class MessageBean {

    private final String key;
    private final String id;
    private final String name;
    private final Object data;
    private final long createTime = System.currentTimeMillis();

    public MessageBean(String key, String id, String name, Object data) {
        this.key = key;
        this.id = id;
        this.name = name;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        return "MessageBean{key=" + key + ", id=" + id + ", name=" + name + "}";
    }
}
