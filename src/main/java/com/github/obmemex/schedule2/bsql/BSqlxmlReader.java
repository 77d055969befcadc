/*
 * Parses a bsql XML string into a list of SQLParameters, with one entry for each direct child of
 * the root element, kept in document order. A child named list becomes one entry, and its own
 * children are parsed into a nested list. Any other child becomes an entry whose context is its
 * inner markup wrapped in script tags. Every entry carries the element name as its type, its id
 * and description, all of its attributes as a JSONObject, and the element's full serialized XML.
 * The main method prints the same inner-text slicing for a sample document.
 */
package com.github.obmemex.schedule2.bsql;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.beans.task.SQLParameters;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class BSqlxmlReader {

    /**
     * Only direct children of the root are visited, and the root's own name is never checked. A
     * list nested inside a list element is handled by createElement like any other element.
     * Malformed XML makes reader.read throw, and nothing is returned.
     */
    public List<SQLParameters> readXMLString(String xmlStr) throws Exception {
        List<SQLParameters> list = new ArrayList<>();
        // external entities and DTDs are not resolved
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = reader.read(new StringReader(xmlStr));
        Element root = doc.getRootElement();
        Iterator<Element> iterator = root.elementIterator();
        while (iterator.hasNext()){
            Element element = iterator.next();
            String name = element.getName();
            // getName returns the local name, so the match is exact and case-sensitive, and a
            // namespace prefix is ignored.
            if ("list".equals(name)){
                createList(element,list);
                continue;
            }
            createElement(element,list);
        }
        return list;
    }


    /**
     * Uses DocumentHelper with default parser settings, not the configured SAXReader. For each
     * child it prints the element's XML, the slice between its first > and its last <, and the two
     * indexes.
     */
    public static void main(String[] args) throws DocumentException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<bsql xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"bsql.xsd\">\n" +
                "\t<select id=\"readSql\" description=\"读取数据\">\n" +
                " \t</select>  \n" +
                "\t<select id=\"writeSql\" description=\"读取数据\">\n" +
                "\t\tinsert into ${JQFX_CK_XP_DW_DB}.d_series_handle_md(case_no,crash_id) values(?,?)\n" +
                "\t</select>  \n" +
                "  \t<truncate id=\"1\" description=\"清空串并导入清洗表\" database=\"${JQFX_CK_XP_DW_DB}\"  tableName=\"d_series_result\"/>\n" +
                "  <list id=\"clearList\">\n" +
                "  \t<truncate id=\"1\" description=\"清空串并导入清洗表\" database=\"${JQFX_CK_XP_DW_DB}\"  tableName=\"d_series_result\"/>\n" +
                "\n" +
                "   <insert id=\"2\" description=\"清洗导入的串并数据\">\n" +
                "        insert into ${JQFX_CK_XP_DW_DB}.d_series_result(case_no, crash_id, feature_code, feature_value) select distinct case_no, crash_id, feature_code, feature_value from ${JQFX_CK_XP_DW_DB}.d_series_handle_md;\n" +
                "   </insert>\n" +
                "\n" +
                "   <delete id=\"3\" description=\"串并--清空业务表\" database=\"${JQFX_CK_BUSINESS_DB}\"  tableName=\"bs_series_case_history_h\">\n" +
                "        truncate table ${JQFX_CK_BUSINESS_DB}.bs_series_case_history_h;\n" +
                "   </delete>\n" +
                "\n" +
                "   <insert id=\"4\" description=\"串并--插入结果\">\n" +
                "      insert into ${JQFX_CK_BUSINESS_DB}.bs_series_case_history_h(id, series_no, series_name, Feature.feature_code, Feature.feature_value, case_no, jcase_no, case_desc, call_time, call_phone, happen_time, happen_address, longitude, latitude, alarm_person, call_xqdw_code, suboffice, call_summary_code, classify_code, deal_no, deal_desc, deal_summary_code, deal_xqdw_code, insert_time, series_type, hotwords) select t.id,  a.crash_id, '', Feature.feature_code, `Feature.feature_value`, t.case_no, t.jcase_no, t.case_desc, t.call_time, t.call_phone, t.happen_time, t.happen_address, t.longitude, t.latitude, t.alarm_person, t.xqdw_code, t.suboffice, t.call_summary_code, t.classify_code, t.deal_no, t.deal_desc, t.deal_summary_code, t.deal_xqdw_code, now(), 'default', hotwords from ${JQFX_CK_BUSINESS_DB}.bs_aitype_case_h t inner join ${JQFX_CK_XP_DW_DB}.d_series_result a on t.case_no = a.case_no\n" +
                "   </insert>\n" +
                "  </list>\n" +
                "    \n" +
                "</bsql>";

        List<SQLParameters> list = new ArrayList<>();
        Document doc = DocumentHelper.parseText(xml);
        Element root = doc.getRootElement();
        Iterator<Element> iterator = root.elementIterator();
        while (iterator.hasNext()){
            Element element = iterator.next();
            String text = element.asXML();
            System.out.println(text);
            int start = text.indexOf(">");
            int end = text.lastIndexOf("<");
            // For a self-closing element such as a truncate tag, the only < is at index 0, so end
            // is 0 and no slice is printed.
            if (end > 0){
                System.out.println(text.substring(start + 1, end));
            }
            System.out.println(element.getName() + " " + start + " " + end);

        }

    }

    /**
     * The context of a list entry is never set. Each child gets its own context through
     * createElement and is collected into the nested list, not into the outer one.
     */
    private void createList(Element element, List<SQLParameters> list) {
        SQLParameters sqlParameters = new SQLParameters();
        sqlParameters.setType(element.getName());
        sqlParameters.setId(attributeValue(element,"id"));
        sqlParameters.setDescription(attributeValue(element,"description"));
        sqlParameters.setAttribute(attribute(element));
        String xml = element.asXML();
        sqlParameters.setDocument(xml);
        Iterator<Element> iterator = element.elementIterator();
        List<SQLParameters> childList = new ArrayList<>();
        while (iterator.hasNext()){
            Element child = iterator.next();
            createElement(child,childList);
        }
        sqlParameters.setSqlParametersList(childList);
        list.add(sqlParameters);
    }

    /**
     * The context comes from serialized XML, so characters such as < and & in the SQL text appear
     * as entities. Child elements or comments inside the body stay as raw markup between the
     * script tags.
     */
    private void createElement(Element element, List<SQLParameters> list) {
        SQLParameters sqlParameters = new SQLParameters();
        sqlParameters.setType(element.getName());
        sqlParameters.setId(attributeValue(element,"id"));
        sqlParameters.setDescription(attributeValue(element,"description"));
        sqlParameters.setAttribute(attribute(element));
        String xml = element.asXML();
        sqlParameters.setDocument(xml);
        StringBuilder sb = new StringBuilder();
        // The slice runs from after the first > (the end of the opening tag) to the < of the
        // closing tag. For example, <insert id="2">insert into t</insert> gives <script>insert
        // into t</script>.
        int start = xml.indexOf(">");
        int end = xml.lastIndexOf("<");
        // A self-closing element has end 0, so its context is the empty string rather than an
        // empty script pair.
        if (end>0){
            sb.append("<script>");
            sb.append(xml,start + 1, end);
            sb.append("</script>");
        }
        sqlParameters.setContext(sb.toString());
        list.add(sqlParameters);
    }

    /**
     * An element with no attributes gives an empty object. If two attributes share a local name,
     * the later one overwrites the earlier.
     */
    private JSONObject attribute(Element element) {
        JSONObject jsonObject = new JSONObject();
        Iterator<Attribute> iterator = element.attributeIterator();
        while (iterator.hasNext()){
            Attribute attribute = iterator.next();
            jsonObject.put(attribute.getName(),attribute.getValue());
        }
        return jsonObject;
    }


    /**
     * A missing attribute yields "" instead of null, so the id and description of an entry are
     * never null.
     */
    private String attributeValue(Element element,String key){
        Attribute attribute = element.attribute(key);
        if (attribute != null){
            return attribute.getStringValue();
        }
        return "";
    }

    /**
     * Each run of whitespace, line breaks included, becomes a single space. Leading and trailing
     * runs are kept as one space each and are not trimmed.
     */
    public String formatText(String text) {
        return StringUtil.valueOf(text).replaceAll("\\s+|\n|\r"," ");
    }
}
