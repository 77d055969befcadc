/*
 * Chooses and builds the reader, writer and value converter for a table transfer from
 * configuration strings. The reader depends on the fastRead component parameter and on whether the
 * table has an sjc column. The writer depends on the table's exeModel and the converter on the
 * database type. Writer models and database types not listed fall back to the default
 * implementations.
 */
package com.github.obmemex.schedule2.eps;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.eps.convert.CkWriterConvert;
import com.github.obmemex.schedule2.eps.convert.DefaultWriterConvert;
import com.github.obmemex.schedule2.eps.convert.WriterConvert;
import com.github.obmemex.schedule2.eps.reader.EPSReader;
import com.github.obmemex.schedule2.eps.reader.impl.EPSFastTimeReaderImpl;
import com.github.obmemex.schedule2.eps.reader.impl.EPSReaderImpl;
import com.github.obmemex.schedule2.eps.reader.impl.EPSTimeReaderImpl;
import com.github.obmemex.schedule2.eps.writer.EPSWriter;
import com.github.obmemex.schedule2.eps.writer.impl.EPSDeleteBeforeWriterImpl;
import com.github.obmemex.schedule2.eps.writer.impl.EPSDeleteBeforeWriterTempImpl;
import com.github.obmemex.schedule2.eps.writer.impl.EPSMergeWriterImpl;
import com.github.obmemex.schedule2.eps.writer.impl.EPSWriterImpl;
import com.github.obmemex.schedule2.eps.writer.impl.EPSWriterOrUpdateImpl;

public class EPSFactory {

    /**
     * fastRead is checked first, so a table with an sjc column still gets the fast time reader
     * when fastRead is exactly the string true; otherwise a non-empty sjc selects
     * EPSTimeReaderImpl, and anything else gets EPSReaderImpl.
     */
    public static EPSReader createReader(TableInfo tableInfo, DataBaseBean originDB, JdbcDaoFace originJdbcDao, JobEnvironment jobEnvironment, JSONObject componentParams) {

        String fastRead = componentParams.getString("fastRead");

        if ("true".equals(fastRead)) {
            return new EPSFastTimeReaderImpl(tableInfo, originDB, originJdbcDao, jobEnvironment, componentParams);
        } else if (StringUtil.notNull(tableInfo.getSjc())) {
            return new EPSTimeReaderImpl(tableInfo, originDB, originJdbcDao, jobEnvironment, componentParams);
        }else {
            return new EPSReaderImpl(tableInfo, originDB, originJdbcDao, jobEnvironment, componentParams);
        }

    }
    /**
     * Switching on a null exeModel throws NullPointerException, so it has to be set; any unlisted
     * value yields EPSWriterImpl. init runs here, so callers receive a writer that is already
     * initialised, and an exception from init propagates instead of a writer being returned.
     */
    public static EPSWriter createWriter(TableInfo tableInfo, EpsWriterInfo epsWriterInfo, JobEnvironment jobEnvironment) throws Exception {
        String model = tableInfo.getExeModel();
        EPSWriter epsWriter ;
        switch (model) {
            case "saveOrUpdate" :
                epsWriter = new EPSWriterOrUpdateImpl(tableInfo,epsWriterInfo,jobEnvironment);
                break;
            case "deleteBeforeInsertTemp" :
                epsWriter = new EPSDeleteBeforeWriterTempImpl(tableInfo,epsWriterInfo,jobEnvironment);
                break;
            case "deleteBeforeInsert" :
                epsWriter = new EPSDeleteBeforeWriterImpl(tableInfo,epsWriterInfo,jobEnvironment);
                break;
            case "mergeWriter" :
                epsWriter = new EPSMergeWriterImpl(tableInfo,epsWriterInfo,jobEnvironment);
                break;
            default:
                epsWriter = new EPSWriterImpl(tableInfo,epsWriterInfo,jobEnvironment);
        }
        epsWriter.init();
        return epsWriter;
    }

    /**
     * Only type ck gets CkWriterConvert; every other non-null type gets DefaultWriterConvert,
     * which leaves rows unchanged.
     */
    public static WriterConvert createConvert(DataBaseBean dataBaseBean) {
        String type = dataBaseBean.getType();
        WriterConvert writerConvert;
        switch (type) {
            case "ck":
                writerConvert = new CkWriterConvert();
                break;
            default:
                writerConvert = new DefaultWriterConvert();
                break;
        }
        return writerConvert;
    }
}
