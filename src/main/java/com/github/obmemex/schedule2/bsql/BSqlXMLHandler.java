/*
 * Collects SQL statement definitions from XML as SAX parses it. A start tag named in elements
 * opens a new SQLParameters with its type, id and description. Text is gathered until the end tag
 * with the same name, which stores it as the context and adds the statement to the list that
 * getBSql returns. Text outside such a statement is ignored.
 */
package com.github.obmemex.schedule2.bsql;

import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.beans.task.SQLParameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.Configuration;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BSqlXMLHandler extends DefaultHandler {

    private SQLParameters sqlParameters;
    private String tag;
    private List<SQLParameters> list = new ArrayList<>();
    /**
     * Shared across statements and emptied at each statement's end tag.
     */
    StringBuilder sb=new StringBuilder();

    /**
     * Tag names are matched whole through String.matches, so "insert" matches but "insert11" does
     * not.
     */
    private String elements="insert|delete|update|select|alert|drop|truncate|create|rename";

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Start tags of other elements, such as nested if blocks, add nothing themselves; only
        // their text reaches sb.
        if(StringUtil.notNull(name) && name.matches(elements)){
            tag=name;
            sqlParameters=new SQLParameters();
            sqlParameters.setType(tag);
            sqlParameters.setId(attributes.getValue("id"));
            sqlParameters.setDescription(attributes.getValue("description"));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text run into several calls, so chunks are appended and not assigned.
        if(StringUtil.notNull(tag)){
            String context = new String(ch, start, length);
            sb.append(context);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Records the text gathered since the matching start tag as the statement's context. A
        // nested element's end tag (an if block) leaves the statement open.
        if(StringUtil.notNull(tag) && tag.equals(name)){
            sqlParameters.setContext(sb.toString());
            list.add(sqlParameters);
            // Cleared at the statement's end tag so text does not carry over into the next one.
            tag=null;
            sb.setLength(0);
        }
    }

    /**
     * Returns the live list of statements, in document order.
     */
    public List<SQLParameters> getBSql() {
        return list;
    }


    /**
     * Parses a sample document with one select and one insert through BSqlHandler and prints the
     * id map built from it.
     */
    public static void main(String[] args) throws Exception {
        String elements="insert|delete|update|select|alert|drop|truncate|create";
        System.out.println("insert11".matches(elements));
        String xml="E:\\work\\data\\bt\\dataroute_v1_5-20230105\\dataroute_v1_5-20230105\\dataroute\\resource\\xml\\bt_v2\\jqfx_person_clear.xml";
        xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<bsql xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"bsql.xsd\">\n" +
                "\n" +
                "   <select id=\"personInfo\" description=\"读取人员画像数据\">\n" +
                "        select case_no,concat(replaceRegexpAll(ifNull(case_desc,''),'\\\\s+|\\n|\\r',''),'&lt;00000&gt;', replaceRegexpAll(ifNull(deal_desc,''),'\\\\s+|\\n|\\r','')) as text from \n" +
                "\t\t\t\t\t${targetMidDatabase}.bs_base_case_sequence\n" +
                "\t\t\t\t\t11111<if test=\"startSequence!=null\">\n" +
                "\t\t\t\t\t\tand sequence&gt;#{startSequence}\n" +
                "\t\t\t\t\t</if>\n" +
                "\t\t\t\t\t where text !='&lt;00000&gt;'    \n" +
                "\t\t\t\t\t<if test=\"startSequence!=null\">\n" +
                "\t\t\t\t\t\tand sequence&gt;#{startSequence}\n" +
                "\t\t\t\t\t</if>\n" +
                "\t\t\t\t\t<if test=\"endSequence!=null\">\n" +
                "\t\t\t\t\t\tand sequence&lt;=#{endSequence}\n" +
                "\t\t\t\t\t</if>\n" +
                "\t\t\t\t\t<if test=\"limit!=null and limit>0\">\n" +
                "\t\t\t\t\t\tlimit #{limit}\n" +
                "\t\t\t\t\t</if>\n" +
                "   </select>\n" +
                "\t\n" +
                "\t<insert id=\"writePersonInfo\" description=\"写入人员画像结果\">\n" +
                "\t\tinsert into ${targetMidDatabase}.${personResult}(UID,JJBH,SEX,AGE,PHONE,BELONG,SFZH) values (generateUUIDv4(),?,?,?,?,?,?)\n" +
                "\t</insert>\n" +
                "\t\n" +
                "</bsql>\n" +
                "\n";

        BSqlHandler bSqlHandler=new BSqlHandler(new Configuration());
        List<SQLParameters> bSqls = bSqlHandler.readByXmlStr(xml);
        System.out.println(bSqlHandler.toMap());
        for (SQLParameters parameters:bSqls){
        }
    }
}
