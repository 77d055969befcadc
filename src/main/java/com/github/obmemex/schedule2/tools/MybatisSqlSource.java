package com.github.obmemex.schedule2.tools;

import com.github.obmemex.schedule2.component.impl.SqlProcessor;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;

/**
 * MyBatis dynamic SQL for one script: boundSql renders it for the params, params gives the bound
 * values in the order of the ? placeholders.
 */
public class MybatisSqlSource {
    private Configuration configuration;
    private SqlSource sqlSource;

    public MybatisSqlSource(Configuration configuration, String script, Class<?> parameterType) {
        this.configuration = configuration;
        this.sqlSource = new XMLLanguageDriver().createSqlSource(configuration, script, parameterType);
    }

    public BoundSql boundSql(Object params) {
        return sqlSource.getBoundSql(params);
    }

    public Object[] params(Object params) {
        return SqlProcessor.setParameters(null, boundSql(params), params, configuration);
    }
}
