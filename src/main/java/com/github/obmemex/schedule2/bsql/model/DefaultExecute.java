/*
 * Runs SQL entries one after another through a BSqlHandler without taking any lock, so lockKey is
 * ignored. Each entry is built against params and then executed, and the loop ends early once the
 * handler reports stop.
 */
package com.github.obmemex.schedule2.bsql.model;

import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.SQLParameters;
import com.github.obmemex.schedule2.bsql.BSqlHandler;

import java.util.List;
import java.util.Map;

public class DefaultExecute implements ExecuteSql{
    @Override
    public void executeList(List<SQLParameters> list, String lockKey, DatabaseCommonUtil databaseCommonUtil, Map<String, Object> params, JobEnvironment jobEnvironment, BSqlHandler bSqlHandler) throws Exception {
        for (SQLParameters parameters: list){
            // Reassigning the loop variable only affects this iteration; the list passed in keeps
            // its unbuilt entries.
            parameters = bSqlHandler.build(parameters, params);
            bSqlHandler.execute(databaseCommonUtil, parameters, jobEnvironment);
            if (bSqlHandler.isStop()){
                break;
            }
        }
    }
}
