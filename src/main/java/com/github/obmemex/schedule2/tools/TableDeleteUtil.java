/*
 * Replaces rows of the target table with rows staged in another table of the same database. A
 * mutation deletes target rows whose key appears in the staged table, SqlWaitUtil waits for that
 * mutation to finish, and importData then copies the staged rows into the target. The database and
 * target name come from EpsWriterInfo, and the single key column comes from TableInfo.
 */
package com.github.obmemex.schedule2.tools;

import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;

import java.util.HashMap;
import java.util.Map;

public class TableDeleteUtil{
    private TableInfo tableInfo;
    private JobEnvironment jobEnvironment;
    private DatabaseCommonUtil databaseCommonUtil;
    private EpsWriterInfo epsWriterInfo;
    private SqlWaitUtil sqlWaitUtil;

    public TableDeleteUtil(TableInfo tableInfo,EpsWriterInfo epsWriterInfo,JobEnvironment jobEnvironment,DatabaseCommonUtil databaseCommonUtil){
        this.tableInfo = tableInfo;
        this.jobEnvironment = jobEnvironment;
        this.databaseCommonUtil = databaseCommonUtil;
        this.epsWriterInfo = epsWriterInfo;
        // The waiter shares this job's log and database helper, so its polling runs through the
        // same connection utility.
        this.sqlWaitUtil = new SqlWaitUtil(jobEnvironment, databaseCommonUtil);
    }

    /**
     * targetTable names the staged table, which must be in the target database. importData runs
     * only after executeAlert returns, and that happens only once the mutation reports done. A
     * failure reason or a missing mutation row throws before anything is inserted.
     */
    public void execute(String targetTable) throws Exception{
        String pk = tableInfo.getPk();
        long start = System.currentTimeMillis();
        String targetDatabase = epsWriterInfo.getTargetDatabase();
        String targetTableName = epsWriterInfo.getTargetTableName();
        jobEnvironment.addLog("delete table ",targetDatabase,targetTable," to ",targetDatabase,targetTableName);
        // The ${...} placeholders are replaced as plain text by StringUtil.replace from the map
        // below. The same key name is used on both sides, so the staged table must have a column
        // named like the target's key.
        String sql = "alter table ${target} delete where ${pk} in (select ${pk} from ${temp}) ";
        Map<String,Object> param = new HashMap<>();
        param.put("target", DatabaseCommonUtil.$(targetDatabase,targetTableName));
        param.put("pk",pk);
        param.put("temp",DatabaseCommonUtil.$(targetDatabase,targetTable));
        sql = StringUtil.replace(sql,param);
        jobEnvironment.addLog("delete sql ",sql);
        // "DELETE" is matched as a substring of the mutation command, within the window
        // executeAlert records around the statement.
        sqlWaitUtil.executeAlert(sql,targetDatabase,targetTableName,"DELETE");
        long end = System.currentTimeMillis();
        // This duration runs from the start of execute, so it includes the wait. The next log
        // line's duration also covers the import.
        jobEnvironment.addLog(DateUtil.getTimeDes(end-start),"delete table success",targetDatabase,targetTable," to ",targetDatabase,targetTableName);
        databaseCommonUtil.importData(targetDatabase,targetTable,targetDatabase,targetTableName);
        jobEnvironment.addLog(DateUtil.getTimeDes(System.currentTimeMillis()-start),"insert table success ",targetDatabase,targetTable," to ",targetDatabase,targetTableName);
    }
}
