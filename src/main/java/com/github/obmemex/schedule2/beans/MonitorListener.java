package com.github.obmemex.schedule2.beans;

/**
 * A listener of a monitor cycle, known by its id.
 */
public class MonitorListener {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
