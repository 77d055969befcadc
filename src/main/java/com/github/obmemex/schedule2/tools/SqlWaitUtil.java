/*
 * Runs a mutating ALTER statement and then blocks until the server's system.mutations table
 * reports that mutation as finished, logging each stage to the shared JobEnvironment. executeAlert
 * reads the database clock before and after issuing the statement and passes that window to
 * sqlWait. sqlWait polls checkPending every 500 ms, using either the time-bounded query or, from
 * the three-argument sqlWait, the unbounded one. checkPending raises a SysException when the row
 * has a failure reason or is missing, and otherwise reports whether is_done is still something
 * other than "1".
 */
package com.github.obmemex.schedule2.tools;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;

import java.util.Map;

public class SqlWaitUtil {
    /**
     * Takes the time from the database server rather than the JVM, so the start and end bounds are
     * on the same clock as create_time in system.mutations.
     */
    private String nowSql = "select toString(now())";
    private JobEnvironment jobEnvironment;
    private DatabaseCommonUtil databaseCommonUtil;
    public SqlWaitUtil(JobEnvironment jobEnvironment, DatabaseCommonUtil databaseCommonUtil){
        this.jobEnvironment = jobEnvironment;
        this.databaseCommonUtil = databaseCommonUtil;
    }

    /**
     * The end bound is read one second after the statement returns, so the window bound into
     * timeSQL spans at least that second. The parameters are command, database, table, start and
     * end, in the order of timeSQL's placeholders.
     */
    public void executeAlert(String alterSql,String targetDatabase,String targetDataTable,String command) throws Exception{
        String startTime = (String) databaseCommonUtil.value(nowSql);
        jobEnvironment.addLog("执行开始时间",startTime);
        databaseCommonUtil.execute(alterSql);
        Thread.sleep(1000);
        String endTime = (String) databaseCommonUtil.value(nowSql);
        jobEnvironment.addLog("执行结束时间",endTime);
        sqlWait(targetDatabase,targetDataTable,command,startTime,endTime,timeSQL,
                new Object[]{command,targetDatabase,targetDataTable,startTime,endTime});
    }

    /**
     * Same flow as the other executeAlert, but binds parameters to the placeholders of alterSql.
     */
    public void executeAlert(String alterSql, Object[] parameters,String targetDatabase,String targetDataTable,String command) throws Exception{
        String startTime = (String) databaseCommonUtil.value(nowSql);
        jobEnvironment.addLog("执行开始时间",startTime);
        databaseCommonUtil.execute(alterSql,parameters);
        Thread.sleep(1000);
        String endTime = (String) databaseCommonUtil.value(nowSql);
        jobEnvironment.addLog("执行结束时间",endTime);
        sqlWait(targetDatabase,targetDataTable,command,startTime,endTime,timeSQL,
                new Object[]{command,targetDatabase,targetDataTable,startTime,endTime});
    }

    /**
     * With no time window, this matches the newest mutation for the table whose command contains
     * command, whenever it was created.
     */
    public void sqlWait(String database,String table,String command) throws Exception {
        sqlWait(database, table,command,null,null,noTimeSQL,new Object[]{command,database,table});
    }

    /**
     * The sql and params must agree, since params are bound in order to its placeholders.
     * startTime and endTime only appear in the logs here. The first check happens after a 500 ms
     * sleep, and any exception from checkPending ends the wait.
     */
    public void sqlWait(String database,String table,String command,String startTime,String endTime,String sql,Object[] params) throws Exception {
        // The loop ends when checkPending returns false.
        boolean pending = true;
        long start = System.currentTimeMillis();
        jobEnvironment.addLog("check database ",database,table,startTime,endTime);
        // poll system.mutations until the mutation reports it is done
        while (pending){
            Thread.sleep(500);
            pending = checkPending(database, table, command,startTime, endTime,sql,params);
        }
        jobEnvironment.addLog(DateUtil.getTimeDes(System.currentTimeMillis()-start),"check complete ",pending,startTime,endTime);
    }

    /**
     * Field initializers run before the constructor body, so both queries are set before any
     * method can use them. The like clause treats command as a substring, so "DELETE" matches any
     * command containing it.
     */
    String timeSQL = "select * from system.mutations where command like concat('%',?,'%') and database=? and table=? and create_time between toDateTime(?) and toDateTime(?) order by create_time desc limit 1";
    String noTimeSQL = "select * from system.mutations where command like concat('%',?,'%') and database=? and table=? order by create_time desc limit 1";

    /**
     * A failure reason takes precedence over is_done. For example, a row with is_done "0" and no
     * reason returns true and polling continues. A row with is_done "1" returns false. A row with
     * a reason throws even if is_done is "1".
     */
    private boolean checkPending(String database,String table,String command,String startTime,String endTime,String sql,Object[] params) throws Exception  {
            Map<String, Object> map = databaseCommonUtil.selectMap(sql,params);
            if (StringUtil.mapNotNull(map)) {
                String error = StringUtil.mapValueString(map,"latest_fail_reason");
                if (StringUtil.notNull(error)) {
                    throw new SysException("执行失败:" + error);
                } else {
                    String done = StringUtil.mapValueString(map,"is_done");
                    if ("1".equals(done)) {
                        jobEnvironment.addLog("alter is done {}", map);
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                jobEnvironment.addLog("找不到记录", database, table, startTime, endTime);
                throw new SysException("找不到记录");
            }
    }
}
