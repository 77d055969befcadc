/*
 * Merges rows from a staging ("mid") table into a target table keyed by one or more columns, by
 * one of two paths. The exchange path builds a temp table from all mid rows plus the target rows
 * whose key is absent from mid, then swaps it in by renames through bakTable. The delete path
 * deletes target rows whose key is in mid with a mutation, waits on it through SqlWaitUtil, and
 * inserts the mid rows, optionally keeping one row per key. Both paths are wrapped by dataInfo and
 * finalInfo, which log row counts; finalInfo reads tableCount, so dataInfo must run first.
 */
package com.github.obmemex.schedule2.tools;

import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;

import java.util.HashMap;
import java.util.Map;

public class TableMergeUtil {
    private String midDatabase;
    private String midDataTable;
    private String targetDatabase;
    private String targetDataTable;
    private String tempDataTable;
    private String bakDataTable;
    private JdbcDaoFace jdbcDaoFace;
    private DatabaseCommonUtil commonUtil;
    private String[] pks;
    private String version;
    /**
     * When true, the exchange path drops the backup of the previous target table once the swap
     * succeeds.
     */
    private boolean deleteBak = true;
    private String mid;
    private String target;
    private String temp;
    private String bak;
    private Long tempCount;
    private Long tableCount;

    /**
     * With this constructor, setMid, setTarget, setCommonUtil and setPk must be called before any
     * execute method. Otherwise pks, the table names and commonUtil are still null.
     */
    public TableMergeUtil(String version){
        this.version = version;
    }

    /**
     * version is assigned before setTarget because setTarget builds the temp and backup names from
     * it.
     */
    public TableMergeUtil(String midDatabase, String midDataTable, String targetDatabase, String targetDataTable, JdbcDaoFace jdbcDao,
                          DatabaseCommonUtil commonUtil, String[] pk, String version){
        this.version = version;
        setMid(midDatabase,midDataTable);
        setTarget(targetDatabase,targetDataTable);
        setJdbcDao(jdbcDao);
        setCommonUtil(commonUtil);
        setPk(pk);
    }

    public TableMergeUtil setMid(String midDatabase,String midDataTable){
        this.midDatabase = midDatabase;
        this.midDataTable = midDataTable;
        this.mid =  DatabaseCommonUtil.$(midDatabase,midDataTable);
        return this;
    }

    public TableMergeUtil setTarget(String targetDatabase,String targetDataTable){
        this.targetDatabase = targetDatabase;
        this.targetDataTable = targetDataTable;
        // For example, targetDataTable "orders" with version "v2" gives "orders_temp_v2" and
        // "orders_bak_v2", both in targetDatabase.
        this.tempDataTable = String.join("_",targetDataTable,"temp",version);
        this.bakDataTable = String.join("_",targetDataTable,"bak",version);
        this.target = DatabaseCommonUtil.$(targetDatabase,targetDataTable);
        this.temp = DatabaseCommonUtil.$(targetDatabase,tempDataTable);
        this.bak = DatabaseCommonUtil.$(targetDatabase,bakDataTable);
        return this;
    }

    public TableMergeUtil setJdbcDao(JdbcDaoFace jdbcDao){
        this.jdbcDaoFace = jdbcDao;
        return this;
    }

    public TableMergeUtil setCommonUtil(DatabaseCommonUtil commonUtil){
        this.commonUtil = commonUtil;
        return this;
    }

    /**
     * With one column, the key is used bare. With several, it is written as a parenthesized tuple
     * in the generated SQL.
     */
    public TableMergeUtil setPk(String... pks){
        this.pks = pks;
        return this;
    }

    public TableMergeUtil setDelete(boolean deleteBak){
        this.deleteBak = deleteBak;
        return this;
    }

    /**
     * When exchange is true, the merge swaps tables by rename. When it is false, it deletes and
     * then inserts, with no deduplication.
     */
    public void execute(JobEnvironment jobEnvironment, boolean exchange) throws Exception{
        dataInfo(jobEnvironment);
        if(exchange){
            exchange(jobEnvironment);
        } else {
            delete(jobEnvironment,false,"");
        }
        finalInfo(jobEnvironment);
    }

    private void dataInfo(JobEnvironment jobEnvironment) throws Exception{
        tempCount = dataCount(mid);
        tableCount = dataCount(target);
        jobEnvironment.addLog("更新数据量",tempCount);
        jobEnvironment.addLog("现有数据量",tableCount);
    }

    private void finalInfo(JobEnvironment jobEnvironment) throws Exception{
        Long finalCount = dataCount(target);
        // The last value is true when the row count after the merge equals the count before it.
        jobEnvironment.addLog("合并完成",target,tempCount,tableCount,finalCount,tableCount.equals(finalCount));
    }

    public void executeExchange(JobEnvironment jobEnvironment) throws Exception{
        dataInfo(jobEnvironment);
        exchange(jobEnvironment);
        finalInfo(jobEnvironment);
    }

    public void executeDelete(JobEnvironment jobEnvironment) throws Exception{
        executeDelete(jobEnvironment,false,"");
    }

    /**
     * column is read only when deduplicate is true, and it decides which row per key is kept.
     */
    public void executeDelete(JobEnvironment jobEnvironment,boolean deduplicate,String column) throws Exception{
        dataInfo(jobEnvironment);
        delete(jobEnvironment,deduplicate,column);
        finalInfo(jobEnvironment);
    }



    private void exchange(JobEnvironment jobEnvironment) throws Exception{

        String pk;
        if(pks.length==1){
            pk = pks[0];
        } else {
            // Several key columns are compared as one (a,b) tuple, so "1","23" and "12","3" differ.
            pk = StringUtil.joinArray("(",")",",",pks);
        }

        // Ensures the temp table exists before it is truncated and filled. The target table is
        // named first and the temp table second.
        commonUtil.createTableIfNotExits(targetDatabase,targetDataTable,targetDatabase,tempDataTable);

        // Truncating clears rows left from an earlier run that used the same version.
        String truncate = "truncate table "+temp;
        jobEnvironment.addLog("truncate",truncate);
        commonUtil.execute(truncate);
        String newData = "insert into "+temp+" select * from "+mid;
        jobEnvironment.addLog("newData",newData);
        commonUtil.execute(newData);
        // For example, pks {"a","b"} gives "where (a,b) not in(select a,b from mid)". Keys found
        // in mid therefore take their rows from mid, and the target's rows for those keys are left
        // out.
        String oldData = "insert into "+temp+" select * from "+target+" where "+pk+" not in(select "+String.join(",",pks)+" from "+mid+")";
        jobEnvironment.addLog("oldData",oldData);
        commonUtil.execute(oldData);

        // An existing backup is dropped first so that renaming the target to the backup name can
        // succeed.
        if(commonUtil.tableExists(targetDatabase,bakDataTable)){
            commonUtil.dropTable(targetDatabase,bakDataTable);
        }

        // After this call the target name holds the merged rows, and the old target survives as
        // the backup unless deleteBak is set.
        bakTable(jobEnvironment,commonUtil,target,bak,temp,deleteBak);
    }


    private Long dataCount(String databaseTableName) throws Exception{
        // The count is parsed from its string form, so the numeric type the driver returns does
        // not matter.
        Object obj = commonUtil.value("select count(1) from "+databaseTableName);
        return Long.parseLong(String.valueOf(obj));
    }



    /**
     * For example, with deduplicate true, column "update_time" and pk "id", the insert ends with
     * "order by update_time desc limit 1 by id". That keeps the newest mid row for each id.
     */
    private void delete(JobEnvironment jobEnvironment,boolean deduplicate,String column) throws Exception{
        String pk;
        if(pks.length==1){
            pk = pks[0];
        } else {
            pk = StringUtil.joinArray("(",")",",",pks);
        }
        Map<String,Object> params = new HashMap<>();
        params.put("mid",mid);
        params.put("target",target);
        params.put("temp",temp);
        params.put("bak",bak);
        params.put("pk",pk);
        params.put("columns",String.join(",",pks));

        String delete = "alter table ${target} delete where ${pk} in(select ${columns} from ${mid})";
        delete = StringUtil.replace(delete,params);
        jobEnvironment.addLog("delete ",delete);
        long start = System.currentTimeMillis();

        SqlWaitUtil sqlWaitUtil = new SqlWaitUtil(jobEnvironment, commonUtil);
        // The insert below runs only after this mutation reports done. A failure reason throws
        // before any row is inserted.
        sqlWaitUtil.executeAlert(delete,targetDatabase,targetDataTable,"DELETE");

        String limit = "";
        if(deduplicate){
            limit = " order by "+column+" desc limit 1 by "+pk;
        }

        String insert = "insert into ${target} select * from ${mid} "+limit;
        insert = StringUtil.replace(insert,params);
        jobEnvironment.addLog("insert ",insert);
        commonUtil.execute(insert);
        jobEnvironment.addLog(DateUtil.getTimeDes(System.currentTimeMillis()-start),"insert success",insert);
    }



    /**
     * Renames tableName to bakName, then tempName to tableName. If the second rename fails,
     * bakName is renamed back to tableName and the error is rethrown, so the original table keeps
     * its name. If the first rename fails, nothing has changed. The backup is dropped only after
     * both renames succeed. The commonUtil argument is used here, not the field.
     */
    public void bakTable(JobEnvironment jobEnvironment,DatabaseCommonUtil commonUtil, String tableName, String bakName, String tempName, boolean deleteBak) throws Exception{
        jobEnvironment.addLog("rename ",tableName," to ",bakName);
        commonUtil.renameTable(tableName,bakName);
        try{
            jobEnvironment.addLog("rename ",tempName," to ",tableName);
            commonUtil.renameTable(tempName,tableName);
        } catch (Exception e){
            jobEnvironment.addLog("error revert ",bakName," to ",tableName);
            commonUtil.renameTable(bakName,tableName);
            throw e;
        }
        if(deleteBak){
            jobEnvironment.addLog("drop ",bakName);
            commonUtil.dropTable(bakName);
        }
    }

}
