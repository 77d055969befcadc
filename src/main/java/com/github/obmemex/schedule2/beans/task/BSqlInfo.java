/*
 * A plain bean with the BSql's name and publishParams, which the class comment calls its XML text;
 * the example host fills it from its "bsqls" section.
 */
package com.github.obmemex.schedule2.beans.task;

/**
 * A published BSql: its name and its XML text.
 */
public class BSqlInfo {
    private String name;
    private String publishParams;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublishParams() {
        return publishParams;
    }

    public void setPublishParams(String publishParams) {
        this.publishParams = publishParams;
    }
}
