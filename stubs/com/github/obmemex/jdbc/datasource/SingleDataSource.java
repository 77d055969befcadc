// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.datasource;

import javax.sql.DataSource;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Logger;

/**
 * A DataSource for one database config over DriverManager. A connection handed out returns to
 * this source when closed and is reused by the next getConnection; with testWhileIdle a kept
 * connection is checked with isValid before it is reused. close() closes the kept connections.
 */
public class SingleDataSource implements DataSource {

    private final String driverClass;
    private final String url;
    private final String user;
    private final String password;
    private boolean testWhileIdle = false;
    private boolean closed = false;
    private final Deque<Connection> idle = new ArrayDeque<>();

    public SingleDataSource(String driverClass, String url, String user, String password) {
        this.driverClass = driverClass;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = take();
        if (connection == null) {
            connection = getConnection(user, password);
        }
        Connection real = connection;
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName()) && args == null) {
                        release(real);
                        return null;
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        if (driverClass != null && !driverClass.isBlank()) {
            try {
                Class.forName(driverClass);
            } catch (ClassNotFoundException e) {
                throw new SQLException("driver not found: " + driverClass, e);
            }
        }
        return DriverManager.getConnection(url, username, password);
    }

    private synchronized Connection take() throws SQLException {
        Connection connection;
        while ((connection = idle.poll()) != null) {
            if (!testWhileIdle || connection.isValid(5)) {
                return connection;
            }
            closeQuietly(connection);
        }
        return null;
    }

    private synchronized void release(Connection connection) throws SQLException {
        if (closed) {
            closeQuietly(connection);
        } else if (!connection.isClosed()) {
            idle.push(connection);
        }
    }

    public synchronized void close() {
        closed = true;
        Connection connection;
        while ((connection = idle.poll()) != null) {
            closeQuietly(connection);
        }
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException ignored) {
            // the connection is dropped either way
        }
    }

    @Override
    public PrintWriter getLogWriter() {
        return DriverManager.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        DriverManager.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper of " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
