/*
 * Writes a job's rows directly into a target table; init prepares that table according to the
 * table template value. The constructor resolves the target database description and its
 * converter. init then picks the insert table name, keys the columns by target parameter key and
 * builds a JdbcMapParseWriter from the generated insert SQL. addData converts each row map in
 * place, passes it to the writer and counts it; success flushes the writer and logs the count,
 * with no merge step after.
 */
package com.github.obmemex.schedule2.eps.writer.impl;

import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcWriter;
import com.github.obmemex.jdbc.dao.writer.JdbcMapParseWriter;
import com.github.obmemex.jdbc.db.DatabaseCommonFactory;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.beans.task.TableSqlInfo;
import com.github.obmemex.schedule2.eps.EPSFactory;
import com.github.obmemex.schedule2.eps.convert.WriterConvert;
import com.github.obmemex.schedule2.eps.writer.EPSWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EPSWriterImpl implements EPSWriter {

    private TableInfo tableInfo;
    private JobEnvironment jobEnvironment;
    private DataBaseBean dataBaseBean;
    private JdbcWriter jdbcWriter;
    /**
     * Rows handed to jdbcWriter, logged in success; a row whose add throws is not counted.
     */
    private int count = 0;
    /**
     * Replaced in init; the converter reads it to match row entries with their column definitions.
     */
    private Map<String,ColumnBean> columnBeanMap = new HashMap<>();
    private WriterConvert writerConvert;
    private EpsWriterInfo epsWriterInfo;

    public EPSWriterImpl(TableInfo tableInfo, EpsWriterInfo epsWriterInfo, JobEnvironment jobEnvironment) throws Exception {
        this.tableInfo = tableInfo;
        this.jobEnvironment = jobEnvironment;
        this.dataBaseBean = jobEnvironment.loadDataBaseInfo(epsWriterInfo.getTargetDB());
        this.writerConvert = EPSFactory.createConvert(dataBaseBean);
        this.epsWriterInfo = epsWriterInfo;
    }


    /**
     * jdbcWriter is null until init runs, so init must come first; the map is converted in place
     * before it is added.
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
        jobEnvironment.addLog("EPSWriterImpl ",jobEnvironment.taskRunningType());

        String targetDatabase = epsWriterInfo.getTargetDatabase();

        String tableTemplate = tableInfo.getTableTemplate();


        // Every path through the switch below assigns this name before it is put into
        // epsWriterInfo.
        String targetTable = "";
        JdbcDaoFace targetJdbcDao = jobEnvironment.createJdbcDao(epsWriterInfo.getTargetDB());
        DatabaseCommonUtil databaseCommonUtil = DatabaseCommonFactory.createCommonUtil(dataBaseBean, targetJdbcDao);
        jobEnvironment.addLog("tableTemplate",tableTemplate);
        // A null template makes this switch throw NullPointerException; any value other than
        // create or truncate inserts straight into the configured table.
        switch (tableTemplate){
            case "create":
                //建表
                targetTable = jobEnvironment.tempTableName(epsWriterInfo.getTargetTableName());
                // Rows go to the name returned by tempTableName, while createTable receives the
                // configured target name.
                jobEnvironment.createTable(databaseCommonUtil, targetDatabase, epsWriterInfo.getTargetTableName());

                jobEnvironment.addLog("create table ",targetDatabase,targetTable);
                break;
            case "truncate":
                //清空
                String tableName = epsWriterInfo.getTargetTableName();
                // The database and table names pass through DatabaseCommonUtil.$ to build the
                // truncate statement. This case has no break, so it continues into default and
                // rows are then inserted into the same configured table.
                targetJdbcDao.execute("truncate table "+ DatabaseCommonUtil.$(targetDatabase,tableName));
            default:
                //直接插入，或清空后插入
                targetTable = epsWriterInfo.getTargetTableName();
                break;
        }
        List<ColumnBean> columnBeans = tableInfo.getColumns();
        // Duplicate targetParamKey values make Collectors.toMap throw IllegalStateException.
        columnBeanMap = columnBeans.stream().collect(Collectors.toMap(ColumnBean::targetParamKey, columnBean -> columnBean));

        // The chosen name is stored before generateInsertSql runs, so the generated statement
        // addresses that table.
        epsWriterInfo.put("targetTable",targetTable);
        TableSqlInfo tableSqlInfo = tableInfo.getTableSqlInfo();
        String insertSql = tableSqlInfo.generateInsertSql(epsWriterInfo);

        jobEnvironment.addLog("insertSql",insertSql);

        jdbcWriter = new JdbcMapParseWriter(insertSql, 20000, targetJdbcDao);
    }

    /**
     * Prints StringUtil.replace applied to a sample insert template, with param supplying the
     * ${targetTable} value.
     */
    public static void main(String[] args) {
        Map<String ,Object> param = new HashMap<>();
        param.put("targetTable","2222222222");
        String insert = "insert into sample_mark_platform_data.${targetTable}(AJCZR,AJLX,AY,BJDH,BJDZ,BJFS,BJR,BJRXB,BJRZJH,BJXZB,BJYZB,BQ,CDLL,CJDW,CLJG,CLLX,CPHM,CZBS,DBID,DBZT,DCYS,DCZT,DDCCPHM,DDJLBS,DWBS,DWBZ,DWBZW,FDSJDBH,FKAY,FKDZ,FKMG,GDBH,GLSJDBH,HFZT,JJDWBH,JJYGH,JJYXM,JQBT,JQJB,JQSJZT,JZ,JZXM,LXDH,LXDZ,LY,PSBZ,PSR,QCJRID,QID,QTDW,RCS,RHJ,SCBJSJ,SCHL,SCSLDBH,SCSLJSSJ,SDBZ,SFDZ,SFDZFL,SFMG,SFNM,SFSB,SFSHR,SFYC,SJC,SJCLQK,SJDBH,SJXLH,SJXQ,SJZT,SSFJ,SSRYGH,SSRYXM,SSTQ,TAG,TH,WXH,WXJDBH,XH,XQDW,XSFX,XZB,XZQH,YCCL,YCS,YJZT,YYWJ,YZB,ZBLX,ZDBSNR,ZDBZ,ZDCJDZ,ZDD,ZDDWBH,ZFL,ZJBZ,ZJJQ,ZJLX,ZXFJH,ZXJQ,ZZB,ZZD,ZZSY) values(#{AJCZR},#{AJLX},#{AY},#{BJDH},#{BJDZ},#{BJFS},#{BJR},#{BJRXB},#{BJRZJH},#{BJXZB},#{BJYZB},#{BQ},#{CDLL},#{CJDW},#{CLJG},#{CLLX},#{CPHM},#{CZBS},#{DBID},#{DBZT},#{DCYS},#{DCZT},#{DDCCPHM},#{DDJLBS},#{DWBS},#{DWBZ},#{DWBZW},#{FDSJDBH},#{FKAY},#{FKDZ},#{FKMG},#{GDBH},#{GLSJDBH},#{HFZT},#{JJDWBH},#{JJYGH},#{JJYXM},#{JQBT},#{JQJB},#{JQSJZT},#{JZ},#{JZXM},#{LXDH},#{LXDZ},#{LY},#{PSBZ},#{PSR},#{QCJRID},#{QID},#{QTDW},#{RCS},#{RHJ},#{SCBJSJ},#{SCHL},#{SCSLDBH},#{SCSLJSSJ},#{SDBZ},#{SFDZ},#{SFDZFL},#{SFMG},#{SFNM},#{SFSB},#{SFSHR},#{SFYC},#{SJC},#{SJCLQK},#{SJDBH},#{SJXLH},#{SJXQ},#{SJZT},#{SSFJ},#{SSRYGH},#{SSRYXM},#{SSTQ},#{TAG},#{TH},#{WXH},#{WXJDBH},#{XH},#{XQDW},#{XSFX},#{XZB},#{XZQH},#{YCCL},#{YCS},#{YJZT},#{YYWJ},#{YZB},#{ZBLX},#{ZDBSNR},#{ZDBZ},#{ZDCJDZ},#{ZDD},#{ZDDWBH},#{ZFL},#{ZJBZ},#{ZJJQ},#{ZJLX},#{ZXFJH},#{ZXJQ},#{ZZB},#{ZZD},#{ZZSY})";
        System.out.println(StringUtil.replace(insert,param));
    }

    /**
     * Nothing to release here; the flush happens in success.
     */
    @Override
    public void end() throws Exception {
    }

    @Override
    public void success() throws Exception {


        // Flushes rows the writer still holds, before the count is logged.
        jdbcWriter.end();

        jobEnvironment.addLog("写入数据数量",count);
    }
}
