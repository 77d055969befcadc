/*
 * Strategy for running a list of SQL entries through a BSqlHandler. DefaultExecute runs them
 * directly, and LockExecute runs the same loop while holding a job lock named by lockKey.
 */
package com.github.obmemex.schedule2.bsql.model;

import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.SQLParameters;
import com.github.obmemex.schedule2.bsql.BSqlHandler;

import java.util.List;
import java.util.Map;

public interface ExecuteSql{
    void executeList(List<SQLParameters> list, String lockKey, DatabaseCommonUtil databaseCommonUtil, Map<String,Object> params, JobEnvironment jobEnvironment, BSqlHandler bSqlHandler) throws Exception;
}
