/*
 * Feeds a small BSql XML document through a standard SAX parser with BSqlXMLHandler as the content
 * handler. It then checks each collected statement's type (the element name), id, description and
 * source SQL.
 */
package com.github.obmemex.schedule2.bsql;

import com.github.obmemex.schedule2.beans.task.SQLParameters;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BSqlXMLHandlerTest {

    @Test
    void saxParserTurnsStatementElementsIntoParameters() throws Exception {
        // The list element is not a statement itself: its children are collected in a flat list,
        // giving 3. The text inside the if element stays inline, &gt; is decoded, an empty
        // truncate yields empty SQL, and a missing description stays null.
        String xml = "<bsql><select id='a' description='read'>select 1 where 2 &gt; 1<if test='x'> and 3</if> limit 1</select>"
                + "<list id='l'><truncate id='t' description='empty'/><insert id='b'>insert into x values (1)</insert></list></bsql>";
        BSqlXMLHandler handler = new BSqlXMLHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);

        List<SQLParameters> bSql = handler.getBSql();
        assertEquals(3, bSql.size());
        StringBuilder seen = new StringBuilder();
        for (SQLParameters p : bSql) {
            seen.append(String.join("|", p.getType(), p.getId(), String.valueOf(p.getDescription()), p.sourceSql())).append(";");
        }
        assertEquals("select|a|read|select 1 where 2 > 1 and 3 limit 1;truncate|t|empty|;insert|b|null|insert into x values (1);", seen.toString());
    }
}
