// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.db;

import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;

public class DatabaseCommonFactory {

    /**
     * A DatabaseCommonUtil over the DAO in the dialect of the config's type.
     */
    public static DatabaseCommonUtil createCommonUtil(DataBaseBean dataBaseBean, JdbcDaoFace jdbcDaoFace) {
        return new DatabaseCommonUtil(dataBaseBean.getType(), jdbcDaoFace);
    }
}
