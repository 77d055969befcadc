// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.bean;

import com.github.obmemex.jdbc.datasource.SingleDataSource;

/**
 * One database config as a host's service returns it. type is "mysql" (MySQL/MariaDB) or "ck"
 * (ClickHouse).
 */
public class DataBaseBean {
    private String id;
    private String type;
    private String driverClass;
    private String url;
    private String user;
    private String password;

    public DataBaseBean() {
    }

    public SingleDataSource createDataSource() {
        return new SingleDataSource(driverClass, url, user, password);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Logged by JobEnvironment, so the password is left out.
     */
    @Override
    public String toString() {
        return "DataBaseBean{id=" + id + ", type=" + type + ", driverClass=" + driverClass
                + ", url=" + url + ", user=" + user + "}";
    }
}
