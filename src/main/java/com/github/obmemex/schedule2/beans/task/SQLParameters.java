/*
 * Holds one SQL task definition: raw SQL, a context script, positional parameters, a JSON
 * attribute object and a named-parameter map, plus a list of nested definitions of the same type.
 * The context is stored as written. getContext returns it wrapped in <script> tags, and sourceSql
 * returns it unwrapped, so both views come from the same field. Attribute values are read as
 * templates and filled from a map the caller supplies.
 */
package com.github.obmemex.schedule2.beans.task;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLParameters {
    private String id;
    private String description;
    private String document;
    private String context;
    private Object[] parameters;
    private String sql;
    private String type;
    /**
     * Starts as an empty object, so getAttribute(key, params) can look up keys before any
     * setAttribute call.
     */
    private JSONObject attribute = new JSONObject();
    private Map<String, Object> params = new HashMap<>();
    private List<SQLParameters> sqlParametersList = new ArrayList<>();

    public List<SQLParameters> getSqlParametersList() {
        return sqlParametersList;
    }

    public void setSqlParametersList(List<SQLParameters> sqlParametersList) {
        this.sqlParametersList = sqlParametersList;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Does not return the stored text as is; it goes through initScript. A bare "select 1" comes
     * back as "<script>select 1</script>", and a whitespace-only context comes back as "".
     */
    public String getContext() {
        return initScript(context);
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Wraps the context in <script> tags unless it already starts with one; blank input gives ""
    public static String initScript(String context) {
        if (StringUtil.notNull(context)) {
            // The whitespace-stripped copy only serves as a blank test. The value returned keeps
            // the original text, including any leading spaces.
            String text = context.trim().replaceAll("\n|\r|\\s+", "");
            if (StringUtil.notNull(text)) {
                if (StringUtil.valueOf(context).trim().startsWith("<script>")) {
                    return context;
                }
                return StringUtil.append("<script>",context,"</script>");
            }
        }
        return "";
    }

    /**
     * Opposite view of getContext: when the trimmed context starts with <script>, returns the text
     * between the first ">" and the last "<". For "<script>select 1</script>", indexOf(">") is 7
     * and lastIndexOf("<") is 16, giving "select 1". Unwrapped text is returned unchanged.
     */
    public String sourceSql() {
        if (StringUtil.notNull(context)) {
            String text = context.trim().replaceAll("\n|\r|\\s+", "");
            if (StringUtil.notNull(text)) {
                if (StringUtil.valueOf(context).trim().startsWith("<script>")) {
                    return context.substring(context.indexOf(">") + 1, context.lastIndexOf("<"));
                }
                return context;
            }
        }
        return "";
    }

    /**
     * Stand-alone check of the substring rule used in sourceSql and of AtomicInteger counting. It
     * prints the text between the tags, then 2.
     */
    public static void main(String[] args) {
        String context = "<script>adfsdfsdfffz</script>";
        System.out.println(context.substring(context.indexOf(">") + 1, context.lastIndexOf("<")));
        AtomicInteger atomicInteger = new AtomicInteger();
        atomicInteger.getAndIncrement();
        atomicInteger.getAndIncrement();
        System.out.println(atomicInteger.toString());
    }

    public String formatSql() {
        if (StringUtil.isNull(sql)) {
            return "";
        }
        // The alternatives are tried left to right, so each single \n or \r becomes its own space
        // while other whitespace runs collapse to one. "a\n\nb" becomes "a  b", but "a   b"
        // becomes "a b".
        return sql.replaceAll("\n|\r|\\s+", " ");
    }

    public void setAttribute(JSONObject attribute) {
        this.attribute = attribute;
    }

    public JSONObject getAttribute() {
        return attribute;
    }

    /**
     * Merges into the existing map rather than replacing it; a key already present takes the new
     * value.
     */
    public void putParam(Map<String, Object> params) {
        this.params.putAll(params);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getAttribute(String key, Map<String, Object> params) {
        return valueOf(attribute, key, params);
    }

    /**
     * Reads the key from jsonObject as a string and passes it, with the map, to
     * StringUtil.replace. A missing key, or a value StringUtil.isNull rejects, yields "" without
     * calling replace.
     */
    public String valueOf(JSONObject jsonObject, String key, Map<String, Object> param) {
        String value = StringUtil.valueOf(jsonObject.getString(key));
        if (StringUtil.isNull(value)) {
            return "";
        }
        value = StringUtil.replace(value, param);
        return value;
    }
}
