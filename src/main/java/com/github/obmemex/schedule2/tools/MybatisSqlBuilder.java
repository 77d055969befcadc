/*
 * Creates MybatisSqlSource objects from script text and a parameter type, all sharing one MyBatis
 * Configuration that is either passed in or created fresh.
 */
package com.github.obmemex.schedule2.tools;

import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;

public class MybatisSqlBuilder {
    private Configuration configuration;

    private XMLLanguageDriver rawLanguageDriver = new XMLLanguageDriver();

    public MybatisSqlBuilder(Configuration configuration) {
        this.configuration = configuration;
    }

    public MybatisSqlBuilder() {
        // Without an argument a fresh, empty Configuration is used, so no mappers or settings from
        // elsewhere apply.
        this.configuration=new Configuration();
    }

    public MybatisSqlSource builder(String script,Class<?> parameterType){
        // Each call creates a new source; only the configuration is shared between them.
        return new MybatisSqlSource(this.configuration,script,parameterType);

    }
}
