/*
 * Runs the same build-then-execute loop as DefaultExecute, but only while holding a lock taken
 * from the JobEnvironment under lockKey. The lock is released by the id that lock returned.
 */
package com.github.obmemex.schedule2.bsql.model;

import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.SQLParameters;
import com.github.obmemex.schedule2.bsql.BSqlHandler;

import java.util.List;
import java.util.Map;

public class LockExecute implements ExecuteSql{

    /**
     * Lock namespace passed to both lock and unLock; the two calls must use the same value for the
     * release to match the acquire.
     */
    private static final String SERVER = "EPS-BSQL";

    @Override
    public void executeList(List<SQLParameters> list, String lockKey, DatabaseCommonUtil databaseCommonUtil, Map<String, Object> params, JobEnvironment jobEnvironment, BSqlHandler bSqlHandler) throws Exception {
        jobEnvironment.addLog("获取锁",lockKey);
        // The lock is taken before the try block, so if lock throws, no unlock is attempted. Once
        // it succeeds, the finally block releases it even when build or execute throws or the
        // handler stops the loop.
        String id = jobEnvironment.lock(SERVER, lockKey);
        try {
            for (SQLParameters parameters: list){
                parameters = bSqlHandler.build(parameters, params);
                bSqlHandler.execute(databaseCommonUtil, parameters, jobEnvironment);
                if (bSqlHandler.isStop()){
                    break;
                }
            }
        }finally {
            jobEnvironment.addLog("释放锁",lockKey, id);
            jobEnvironment.unLock(SERVER, id);
        }

    }
}
