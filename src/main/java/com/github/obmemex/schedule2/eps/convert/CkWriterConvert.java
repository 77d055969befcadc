/*
 * Rewrites a row map in place for databases of type ck, as selected by EPSFactory.
 */
package com.github.obmemex.schedule2.eps.convert;

import com.github.obmemex.jdbc.bean.ColumnBean;

import java.sql.Timestamp;
import java.util.Map;

public class CkWriterConvert implements WriterConvert {

    // Negative timestamps become the epoch, null values of String columns become ""
    @Override
    public void convert(Map<String, Object> map,  Map<String, ColumnBean> columnBeans) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Non-negative timestamps stay as they are, and so do nulls in columns absent from
            // columnBeans or not typed String. For example, Timestamp(-1000) becomes Timestamp(0),
            // and a null in a String column becomes the empty string.
            if (value == null || !(value instanceof Timestamp)) {
                if (value == null && columnBeans.containsKey(key)) {
                    String javaType = columnBeans.get(key).getJavaType();
                    if (!"String".equals(javaType)) {
                        continue;
                    }
                    value = "";
                } else {
                    continue;
                }
            } else {
                Timestamp timestamp = (Timestamp) value;
                if (timestamp.getTime() >= 0) {
                    continue;
                }
                value = new Timestamp(0);
            }
            // Only keys already present are replaced, which is not a structural change, so writing
            // back while iterating entrySet is allowed.
            map.put(key, value);
        }
    }
}
