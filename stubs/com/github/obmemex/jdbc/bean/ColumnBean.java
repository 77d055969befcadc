// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.bean;

/**
 * One column of a table, read from JSON: {"name":"ID","type":"varchar(32)","primaryKey":true}.
 * javaType is set from type by ColumnBeanUtil.initJavaType.
 */
public class ColumnBean {
    private String name;
    private String type;
    private boolean primaryKey;
    private String javaType;

    public ColumnBean() {
    }

    /**
     * The key of this column's value in row maps and in #{...} of the write SQL: the column name.
     */
    public String targetParamKey() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    @Override
    public String toString() {
        return name + " " + type + (primaryKey ? " pk" : "");
    }
}
