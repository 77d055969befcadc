/*
 * Holds a database description, its DAO and a helper built from both by DatabaseCommonFactory. It
 * is a plain holder: the helper is created once in the constructor and then only read or replaced
 * through the accessors.
 */
package com.github.obmemex.schedule2.tools;

import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.db.DatabaseCommonFactory;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;

public class DataBaseManager {

   private DataBaseBean dataBaseBean;

    private JdbcDaoFace jdbcDaoFace;

    private DatabaseCommonUtil databaseCommonUtil;

    public DataBaseManager(DataBaseBean dataBaseBean, JdbcDaoFace jdbcDaoFace) {
        this.dataBaseBean = dataBaseBean;
        this.jdbcDaoFace = jdbcDaoFace;
        // Built from the constructor arguments only. The setters below replace fields
        // independently, so this helper keeps the bean and DAO it was made with unless
        // setDatabaseCommonUtil is called.
        databaseCommonUtil= DatabaseCommonFactory.createCommonUtil(dataBaseBean,this.jdbcDaoFace);
    }

    public DataBaseBean getDataBaseBean() {
        return dataBaseBean;
    }

    public void setDataBaseBean(DataBaseBean dataBaseBean) {
        this.dataBaseBean = dataBaseBean;
    }

    public JdbcDaoFace getJdbcDaoFace() {
        return jdbcDaoFace;
    }

    public void setJdbcDaoFace(JdbcDaoFace jdbcDaoFace) {
        this.jdbcDaoFace = jdbcDaoFace;
    }

    public DatabaseCommonUtil getDatabaseCommonUtil() {
        return databaseCommonUtil;
    }

    public void setDatabaseCommonUtil(DatabaseCommonUtil databaseCommonUtil) {
        this.databaseCommonUtil = databaseCommonUtil;
    }
}
