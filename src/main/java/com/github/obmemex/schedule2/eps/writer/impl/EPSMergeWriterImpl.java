/*
 * Writes a job's rows into a staging table, then merges that table into the configured target
 * table. The constructor resolves the target database description and a matching converter. init
 * must run next: it creates the staging table, keys the column definitions by target parameter key
 * and builds a JdbcMapParseWriter from the generated insert SQL. Each addData call converts one
 * row map in place, hands it to that writer and counts it. success flushes the writer, logs the
 * count, then merges the staging table into the target through TableMergeUtil, keyed on the
 * table's primary key.
 */
package com.github.obmemex.schedule2.eps.writer.impl;

import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcWriter;
import com.github.obmemex.jdbc.dao.writer.JdbcMapParseWriter;
import com.github.obmemex.jdbc.db.DatabaseCommonFactory;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.jdbc.util.TableManager;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.beans.task.TableSqlInfo;
import com.github.obmemex.schedule2.eps.EPSFactory;
import com.github.obmemex.schedule2.eps.convert.WriterConvert;
import com.github.obmemex.schedule2.eps.writer.EPSWriter;
import com.github.obmemex.schedule2.time.TimeProcessor;
import com.github.obmemex.schedule2.tools.TableMergeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EPSMergeWriterImpl implements EPSWriter {

    private TableInfo tableInfo;
    private JobEnvironment jobEnvironment;
    private TimeProcessor timeProcessor;
    private DataBaseBean dataBaseBean;
    private JdbcWriter jdbcWriter;
    /**
     * Rows handed to jdbcWriter; it goes up only after add returns, so a row whose add throws is
     * not counted.
     */
    private int count = 0;
    /**
     * Empty until init replaces it with the column definitions keyed by targetParamKey, which the
     * converter reads for each row.
     */
    private Map<String,ColumnBean> columnBeanMap = new HashMap<>();
    private WriterConvert writerConvert;
    /**
     * Name of the staging table returned by the TableManager in init; success uses it as the merge
     * source.
     */
    private String targetTable;
    private EpsWriterInfo epsWriterInfo;
    /**
     * Built in init and reused in success for the merge, so success depends on init having run.
     */
    private DatabaseCommonUtil databaseCommonUtil;


    public EPSMergeWriterImpl(TableInfo tableInfo, EpsWriterInfo epsWriterInfo, JobEnvironment jobEnvironment) throws Exception {
        this.tableInfo = tableInfo;
        this.jobEnvironment = jobEnvironment;
        this.dataBaseBean = jobEnvironment.loadDataBaseInfo(epsWriterInfo.getTargetDB());
        this.writerConvert = EPSFactory.createConvert(dataBaseBean);
        this.epsWriterInfo = epsWriterInfo;
    }


    /**
     * init must come first, since jdbcWriter is null before it; the map is converted in place, so
     * the writer sees the converted values.
     */
    @Override
    public void addData(Map<String, Object> map) throws Exception {
        //数据转换
        writerConvert.convert(map,columnBeanMap);

        jdbcWriter.add(map);
        count++;
    }

    @Override
    public void init() throws Exception {
        //初始化表
        jobEnvironment.addLog("EPSMergeWriterImpl ",jobEnvironment.taskRunningType());

        String targetDatabase = epsWriterInfo.getTargetDatabase();

        String tableTemplate = tableInfo.getTableTemplate();
        JdbcDaoFace targetJdbcDao = jobEnvironment.createJdbcDao(epsWriterInfo.getTargetDB());
        this.databaseCommonUtil = DatabaseCommonFactory.createCommonUtil(dataBaseBean, targetJdbcDao);
        jobEnvironment.addLog("tableTemplate",tableTemplate);
        jobEnvironment.addLog("create table ",targetDatabase,epsWriterInfo.getTargetTableName());
        // The table created here is the staging table; its real name comes from the returned
        // TableManager rather than the requested target name, and is logged again after creation.
        TableManager tableManager = jobEnvironment.createTable(databaseCommonUtil, targetDatabase, epsWriterInfo.getTargetTableName());
        targetTable = tableManager.getTableName();
        jobEnvironment.addLog("create table ",targetDatabase,targetTable);
        List<ColumnBean> columnBeans = tableInfo.getColumns();
        // Collectors.toMap throws IllegalStateException if two columns share a targetParamKey.
        columnBeanMap = columnBeans.stream().collect(Collectors.toMap(ColumnBean::targetParamKey, columnBean -> columnBean));

        // The staging name goes into epsWriterInfo before the insert SQL is generated, so the
        // statement addresses the staging table rather than the target.
        epsWriterInfo.put("targetTable",targetTable);
        TableSqlInfo tableSqlInfo = tableInfo.getTableSqlInfo();
        String insertSql = tableSqlInfo.generateInsertSql(epsWriterInfo);

        jobEnvironment.addLog("insertSql",insertSql);

        jdbcWriter = new JdbcMapParseWriter(insertSql, 20000, targetJdbcDao);
    }

    /**
     * Prints StringUtil.replace applied to a sample insert template, with param supplying the
     * value for its ${targetTable} placeholder.
     */
    public static void main(String[] args) {
        Map<String ,Object> param = new HashMap<>();
        param.put("targetTable","2222222222");
        String insert = "insert into sample_mark_platform_data.${targetTable}(AJCZR,AJLX,AY,BJDH,BJDZ,BJFS,BJR,BJRXB,BJRZJH,BJXZB,BJYZB,BQ,CDLL,CJDW,CLJG,CLLX,CPHM,CZBS,DBID,DBZT,DCYS,DCZT,DDCCPHM,DDJLBS,DWBS,DWBZ,DWBZW,FDSJDBH,FKAY,FKDZ,FKMG,GDBH,GLSJDBH,HFZT,JJDWBH,JJYGH,JJYXM,JQBT,JQJB,JQSJZT,JZ,JZXM,LXDH,LXDZ,LY,PSBZ,PSR,QCJRID,QID,QTDW,RCS,RHJ,SCBJSJ,SCHL,SCSLDBH,SCSLJSSJ,SDBZ,SFDZ,SFDZFL,SFMG,SFNM,SFSB,SFSHR,SFYC,SJC,SJCLQK,SJDBH,SJXLH,SJXQ,SJZT,SSFJ,SSRYGH,SSRYXM,SSTQ,TAG,TH,WXH,WXJDBH,XH,XQDW,XSFX,XZB,XZQH,YCCL,YCS,YJZT,YYWJ,YZB,ZBLX,ZDBSNR,ZDBZ,ZDCJDZ,ZDD,ZDDWBH,ZFL,ZJBZ,ZJJQ,ZJLX,ZXFJH,ZXJQ,ZZB,ZZD,ZZSY) values(#{AJCZR},#{AJLX},#{AY},#{BJDH},#{BJDZ},#{BJFS},#{BJR},#{BJRXB},#{BJRZJH},#{BJXZB},#{BJYZB},#{BQ},#{CDLL},#{CJDW},#{CLJG},#{CLLX},#{CPHM},#{CZBS},#{DBID},#{DBZT},#{DCYS},#{DCZT},#{DDCCPHM},#{DDJLBS},#{DWBS},#{DWBZ},#{DWBZW},#{FDSJDBH},#{FKAY},#{FKDZ},#{FKMG},#{GDBH},#{GLSJDBH},#{HFZT},#{JJDWBH},#{JJYGH},#{JJYXM},#{JQBT},#{JQJB},#{JQSJZT},#{JZ},#{JZXM},#{LXDH},#{LXDZ},#{LY},#{PSBZ},#{PSR},#{QCJRID},#{QID},#{QTDW},#{RCS},#{RHJ},#{SCBJSJ},#{SCHL},#{SCSLDBH},#{SCSLJSSJ},#{SDBZ},#{SFDZ},#{SFDZFL},#{SFMG},#{SFNM},#{SFSB},#{SFSHR},#{SFYC},#{SJC},#{SJCLQK},#{SJDBH},#{SJXLH},#{SJXQ},#{SJZT},#{SSFJ},#{SSRYGH},#{SSRYXM},#{SSTQ},#{TAG},#{TH},#{WXH},#{WXJDBH},#{XH},#{XQDW},#{XSFX},#{XZB},#{XZQH},#{YCCL},#{YCS},#{YJZT},#{YYWJ},#{YZB},#{ZBLX},#{ZDBSNR},#{ZDBZ},#{ZDCJDZ},#{ZDD},#{ZDDWBH},#{ZFL},#{ZJBZ},#{ZJJQ},#{ZJLX},#{ZXFJH},#{ZXJQ},#{ZZB},#{ZZD},#{ZZSY})";
        System.out.println(StringUtil.replace(insert,param));
    }

    /**
     * Nothing to release here; flushing and merging happen in success.
     */
    @Override
    public void end() throws Exception {
    }

    @Override
    public void success() throws Exception {


        // Flushing must come before the merge so every buffered row is in the staging table when
        // it is merged.
        jdbcWriter.end();

        jobEnvironment.addLog("写入数据数量",count);


        //合并表
        TableMergeUtil tableMergeUtil = new TableMergeUtil(DateUtil.dateString());
        String pk = tableInfo.getPk();

        String targetDatabase = epsWriterInfo.getTargetDatabase();

        jobEnvironment.addLog("merge table ",targetDatabase,targetTable," to ",targetDatabase,epsWriterInfo.getTargetTableName());
        // The target is the configured table name and the mid table is the staging table from
        // init; pk from tableInfo keys the merge, which executeDelete runs with the job
        // environment.
        tableMergeUtil.setPk(pk).setCommonUtil(databaseCommonUtil)
                .setTarget(targetDatabase,epsWriterInfo.getTargetTableName())
                .setMid(targetDatabase,targetTable)
                .executeDelete(jobEnvironment);
        jobEnvironment.addLog("merge table success ",targetDatabase,targetTable," to ",targetDatabase,epsWriterInfo.getTargetTableName());


    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }
}
