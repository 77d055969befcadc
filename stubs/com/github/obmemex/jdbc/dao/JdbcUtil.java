// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.dao;

public class JdbcUtil {

    /**
     * Closes the DAO's data source; null is ignored.
     */
    public static void close(JdbcDaoFace jdbcDaoFace) {
        if (jdbcDaoFace != null) {
            jdbcDaoFace.close();
        }
    }
}
